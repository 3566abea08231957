/*
 * Two callbacks: one receives a data string, the other signals completion.
 */
package app.map.bridge;

public interface MapEventListener {
    void onDataReceived(String data);
    void onFinished();
}
