/*
 * A fragment whose view is a layout in the loader background colour with a large indeterminate
 * spinner centred in it. The layout is built in onCreate and returned from onCreateView.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Class goal is to create the loading/progress bar shown during lengthy processes
 */
public class LoaderFragment extends Fragment {
    private Context context;

    private RelativeLayout loaderLayout;

    /**
     * helper method to create the layout holding the progressbar
     */
    private void buildLayout() {
        Point dimen = ScreenUtils.getScreenSize();
        RelativeLayout.LayoutParams dimenParams = new RelativeLayout.LayoutParams(dimen.x, dimen.y);
        loaderLayout = new RelativeLayout(getActivity());
        loaderLayout.setLayoutParams(dimenParams);
        loaderLayout.setBackgroundColor(AppStyles.LOADER_BACKGROUND);

        RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // These MATCH_PARENT params replace the screen-size params set above, so the layout takes
        // its parent's size.
        loaderLayout.setLayoutParams(bgParams);

        ProgressBar loader = new ProgressBar(context,null,android.R.attr.progressBarStyleLarge);
        loader.setIndeterminate(true);
        loader.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams loaderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        loaderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loaderLayout.addView(loader,loaderParams);

        // Swallow touches so the views underneath can't be used while loading
       loaderLayout.setClickable(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the context stored in onAttach with the activity, which buildLayout then
        // uses for the spinner.
        context = getActivity();
        buildLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This returns the layout built in onCreate. onCreate runs before onCreateView in the
        // fragment lifecycle, so the layout already exists here.
        return loaderLayout;
    }
}
