/*
 * Runnable base that gives each task a NetworkClient as its default transfer client.
 */
package rtc.optional.voice;

public class BaseTask implements Runnable {
    protected FileTransfer client;

    public BaseTask() {
        client = new NetworkClient();
    }

    @Override
    public void run() {

    }
}
