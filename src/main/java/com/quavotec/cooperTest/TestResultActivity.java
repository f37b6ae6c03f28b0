/*
 * Shows the stored test results in a list. onCreate inflates the layout, shows an ad, attaches a
 * TestResultAdapter to the ListView with an empty view, and starts a CursorLoader over the
 * test-result content URI. When the query completes, onLoadFinished swaps the cursor into the
 * adapter. onLoaderReset swaps in null so the adapter drops the loader's cursor.
 */
package com.quavotec.cooperTest;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.quavotec.cooperTest.adapter.TestResultAdapter;
import com.quavotec.cooperTest.provider.testresult.TestResultContract;
import com.quavotec.cooperTest.util.Loaders;
import com.quavotec.cooperTestLite.R;

public class TestResultActivity extends ActionBarActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * All three callbacks compare against this id, so they act only on this loader.
     */
    private static final int ID_LOADER_DATA = Loaders.genId();
    private TestResultAdapter mTestResultAdapter;
    private ListView mListViewResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_results);

        CooperTestApplication.getInstance().showAd(); // ads

        mTestResultAdapter = new TestResultAdapter(this);

        mListViewResults = (ListView) findViewById(R.id.list);
        mListViewResults.setAdapter(mTestResultAdapter);
        mListViewResults.setEmptyView(findViewById(R.id.empty_view));

        // This must come after the adapter is created, because the callbacks call changeCursor on
        // mTestResultAdapter.
        getSupportLoaderManager().initLoader(ID_LOADER_DATA, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == ID_LOADER_DATA) {
            // With null projection, selection, arguments and sort order, the query returns every
            // column and row the provider gives for the URI.
            return new CursorLoader(this, TestResultContract.getContentUri(this), null, null, null, null);
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_LOADER_DATA) {
            mTestResultAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ID_LOADER_DATA) {
            mTestResultAdapter.changeCursor(null);
        }
    }
}
