/*
 * Defines a provider that shares a clip or clip list for a given number of days and returns status
 * info. It later reports status by share option ID and gives view and download URLs for a share.
 */
package telvabex.catdv.plugin;

public interface SharedLinkPlugin {

    public interface SharedLinkInfo {
        
        public static final int STATUS_PENDING = 1;
        public static final int STATUS_IN_PROGRESS = 2;
        public static final int STATUS_COMPLETE = 3;
        /**
         * Failure is -1, below the positive codes for pending, in progress and complete.
         */
        public static final int STATUS_FAILED = -1;

        public int getStatus();

        public int getProgress();

        public String getMessage();

    }

    public interface SharedLinkUrls {
        public String getViewUrl();
        public String getDownloadUrl();
    }

	public String getProviderName();

	public SharedLinkInfo shareClip(ClientContext4 context, Clip clip, int expiryDays) throws Exception;

	public SharedLinkInfo shareClipList(ClientContext4 context, ClipList clipList, int expiryDays) throws Exception;

	public SharedLinkInfo getShareLinkStatus(ClientContext4 context, int shareOptionId);

    public SharedLinkUrls getSharedLinkURLs(ClientContext4 context, int shareOptionID, String token) throws Exception;

}
