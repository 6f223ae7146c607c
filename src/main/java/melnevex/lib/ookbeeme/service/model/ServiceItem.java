package melnevex.lib.ookbeeme.service.model;

/** An item of a service list (sorting). */
public class ServiceItem {
}
