package com.VelviFen;

abstract class InfoTask<Params, Result> extends android.os.AsyncTask<Params, Void, Result> {
}
