package melnevex.libv3.listeners;

/**
 * Told how many results a list holds.
 */
public interface ItemClickListener {
    void onResultCount(int count);
}
