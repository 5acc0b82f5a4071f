/*
 * Callback pair for the News and Stats fetches; each fetch calls exactly one.
 */
package coronavirus.map;

// Result of a background fetch, delivered on the UI thread.
public interface IAsyncFetchListener {
    void onComplete(String result);

    void onError(Throwable error);
}
