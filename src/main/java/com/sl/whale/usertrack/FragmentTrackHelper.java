package com.sl.whale.usertrack;

/**
 * Tracks a fragment page (one that names itself) being created, shown, hidden and dismissed.
 */
public class FragmentTrackHelper {

    private static void page(String kind, Object fragment) {
        if (fragment instanceof IWhalePageNameHolder) {
            UserTrack.page(kind, ((IWhalePageNameHolder) fragment).getPageName());
        }
    }

    public static void onPageCreated(Object fragment) {
        page("page created", fragment);
    }

    public static void onShow(Object fragment) {
        page("page shown", fragment);
    }

    public static void onHide(Object fragment, boolean finishing) {
        page(finishing ? "page left" : "page hidden", fragment);
    }

    public static void onPageDismissed(Object fragment, boolean finishing) {
        page("page dismissed", fragment);
    }
}
