package com.lormelix.mydu;

final class ShowTrackInfoListener implements MetadataTask.ResultListener
{
  ShowTrackInfoListener(Audio366371 audioPlayerActivity, AudioItem item)
  {
    activity = audioPlayerActivity;
    audioItem = item;
  }

  final Audio366371 activity;
  final AudioItem audioItem;

  @Override
  public final void onResult(DataResult result)
  {
    activity.showTrackInfo(audioItem, result);
  }

  /**
   * Only NOT_STATS_PAGE and IO_FAILURE keep the bad HTML on the activity. All other failures are ignored.
   */
  @Override
  public final void onFailure(String badHtml, int statusCode)
  {
    if (statusCode == MetadataTask.NOT_STATS_PAGE || statusCode == MetadataTask.IO_FAILURE)
      activity.lastBadHtml = badHtml;
  }
}
