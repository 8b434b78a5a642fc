package com.VelviFen;

/** A track-info lookup, kept by the screens so that they can cancel it. */
abstract class InfoTask<Params, Result> extends android.os.AsyncTask<Params, Void, Result> {
}
