package melnevex.lib.ui.download.event;

/** Hears a reader data source change state. */
public interface StateChangeListener {
}
