package tv.simple.utilities;

import android.view.View;

import tv.simple.model.Group;

/**
 * Utilities for showing the badges that reflect the recording state of a group.
 */
public class BadgeUtilities {

   /**
    * Shows the series badge when the group has a series recording, otherwise the episode badge
    * when the group has a current or upcoming recording.
    */
   public static class RecordBadgeDisplayer {

      /**
       * At most one badge is visible at a time, and a null group hides both. The series badge wins
       * over the episode badge, so a group with both a series and an upcoming recording shows only
       * the series badge.
       */
      public void setRecordingBadgesVisibility(Group group, View recordIcon, View seriesRecordIcon) {
         if (group == null) {
            hide(recordIcon);
            hide(seriesRecordIcon);
         } else if (shouldShowSeriesRecordIcon(group)) {
            hide(recordIcon);
            show(seriesRecordIcon);
         } else if (shouldShowEpisodeRecordIcon(group)) {
            show(recordIcon);
            hide(seriesRecordIcon);
         } else {
            hide(recordIcon);
            hide(seriesRecordIcon);
         }
      }

      protected boolean shouldShowEpisodeRecordIcon(Group group) {
         return group.hasUpcomingRecording() || group.hasCurrentRecording();
      }

      protected boolean shouldShowSeriesRecordIcon(Group group) {
         return group.hasSeriesRecording();
      }

      /**
       * Null views are skipped, so callers can pass a layout that lacks either badge. GONE means
       * the hidden badge takes no layout space.
       */
      protected static void hide(View view) {
         if (view != null) {
            view.setVisibility(View.GONE);
         }
      }

      protected static void show(View view) {
         if (view != null) {
            view.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Only shows badges when one of the group's instances is currently recording or has an
    * upcoming recording.
    */
   public static class LiveTVRecordBadgeDisplayer extends RecordBadgeDisplayer {

      @Override
      protected boolean shouldShowSeriesRecordIcon(Group group) {
         // Here a series recording alone is not enough. With no current or upcoming instance, the
         // episode check below fails too, so neither badge shows.
         return group.hasSeriesRecording()
                 && (group.hasInstanceWithCurrentRecording() || group.hasInstanceWithUpcomingRecording());
      }

      @Override
      protected boolean shouldShowEpisodeRecordIcon(Group group) {
         return group.hasInstanceWithCurrentRecording() || group.hasInstanceWithUpcomingRecording();
      }

   }

}
