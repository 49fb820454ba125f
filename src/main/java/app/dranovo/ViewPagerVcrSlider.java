/*
 * A swipe-controlled pager that holds the move slider page, with its seek bar, and the navigation
 * bar. bindModel must run first: it stores the game record, installs the adapter and the
 * page-change listener. initControls then wires the seek bar listener and the back button and
 * sizes the seek bar from the model. refreshView redraws the bar and resyncs the seek bar after
 * the position changes.
 */
package app.dranovo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;

public class ViewPagerVcrSlider extends SwipeControlViewPager {
    GameRecord model;
    public TbxViewVcr vcrView = null;
    public SeekBar seekBar = null;
    SlideActionListener eventListener = null;

    public ViewPagerVcrSlider(Context context) {
        super(context);
    }

    interface SlideActionListener {
        void onSeekStart();
        void onSeekEnd();
    }

    @SuppressLint("ClickableViewAccessibility")
    final void initControls() {
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

        final ImageButton btn = findViewById(R.id.btnBack);
        btn.setOnClickListener(view -> setCurrentItem(0));
        // Swiping is enabled only between press and release of the back button. The down event is
        // also passed to the pager itself, and returning the button's own result keeps its click
        // working.
        btn.setOnTouchListener((v , event)-> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    setSwipeEnabled(true);
                    onTouchEvent(event);
                    break;
                case MotionEvent.ACTION_UP:
                    setSwipeEnabled(false);
                    break;
            }
            return btn.onTouchEvent(event);
        });
        btn.getDrawable().setColorFilter(AppBWGo.instance.theme.getFullFilter());
        // The seek range is the move count, and its position is the current move number.
        seekBar.setMax(model.node.countMoves());
        seekBar.setProgress(model.node.moveNumber);
    }

    void refreshView() {
        // Either view may still be null here; each one is updated only if it is set.
        if(vcrView != null) vcrView.invalidate();
        if(seekBar != null) {
            seekBar.setMax(model.node.countMoves());
            seekBar.setProgress(model.node.moveNumber);
        }
    }

    void setOnEventListener(SlideActionListener eventListener) {
        this.eventListener = eventListener;
    }

    public void bindModel(GameRecord bm, Context ctx) {
        model = bm;
        setAdapter(new SliderPagerAdapter(this, ctx));
        addOnPageChangeListener(new PagerPageListener(this));
    }

    public ViewPagerVcrSlider(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
