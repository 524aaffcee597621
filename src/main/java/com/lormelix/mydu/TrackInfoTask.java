package com.lormelix.mydu;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (MetadataTask, AssetInfoTask, RemoteMetadataTask). A screen keeps
 * the one it started and stops it with cancel(true); a cancelled task reports nothing, as
 * AsyncTask skips onPostExecute once it is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
