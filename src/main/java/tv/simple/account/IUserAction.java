/*
 * Callbacks for the three outcomes of a media server connection check.
 */
package tv.simple.account;

public interface IUserAction {
    public void onLocal(String url);
    public void onRemote(String url);
    public void onDisconnected();
}
