/*
 * Hosts a DetailFragment in the detail container and routes input to it. The back key returns the
 * fragment's current index to the caller as "detail_index" and finishes the activity. The left and
 * right pad keys step the fragment to the previous or next item. Touch events go to the fragment's
 * gesture detector while the fragment exists.
 */
package jp.gr.java_conf.jiraiya.musicsymbols;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class DetailActivity extends AppCompatActivity {
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here by returning true, so the default back handling never runs as
        // well. Without a fragment the activity finishes with no result set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DetailFragment detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailcontainer);
            if (detailFragment != null) {
                Intent resultData = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("detail_index", detailFragment.currentIndex);
                resultData.putExtras(bundle);
                this.setResult(RESULT_OK, resultData);
            }
            finish();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            DetailFragment detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailcontainer);
            if (detailFragment != null) {
                detailFragment.showPreviousItem();
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            DetailFragment detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailcontainer);
            if (detailFragment != null) {
                detailFragment.showNextItem();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DetailFragment detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailcontainer);
        if (detailFragment != null) {
            // While a fragment is present, the gesture detector's result decides whether the touch
            // counts as handled, and the activity's own touch handling is skipped.
            return detailFragment.gestureDetector.onTouchEvent(event);
        }
        else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
    }
}
