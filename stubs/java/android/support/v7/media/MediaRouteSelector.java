// Stand-in for the support v7 MediaRouteSelector: every route of the stand-in MediaRouter is a cast receiver, so there is nothing to select by.
package android.support.v7.media;

public final class MediaRouteSelector {
}
