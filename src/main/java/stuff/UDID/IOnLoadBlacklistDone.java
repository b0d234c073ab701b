/*
 * Completion callback for MakoUID.loadBlackList: success, or failure with an error message.
 */
package stuff.UDID;

public interface IOnLoadBlacklistDone {
    void onSuccess();

    void onFailure(String error);
}
