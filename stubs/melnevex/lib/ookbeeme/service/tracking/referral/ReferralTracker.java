// Stand-in for the install-referral tracker (analytics): it sends nothing.
package melnevex.lib.ookbeeme.service.tracking.referral;

public class ReferralTracker {

    private static final ReferralTracker INSTANCE = new ReferralTracker();

    public static ReferralTracker getInstance() {
        return INSTANCE;
    }

    public void track(String key, String referrer, String deviceId) {
    }
}
