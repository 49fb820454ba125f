/*
 * LinearLayout that caps its measured width and height at sizes read from layout attributes before
 * the usual measurement runs.
 */
package app.dranovo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/*
 * Essentially LinearLayout with app-defined maxWidth and maxHeight constraints.
 */
public class BoundedLinearLayout extends LinearLayout {
	private final int maxWidth;
	private final int maxHeight;
	
	public BoundedLinearLayout(Context context) {
    	super(context);
    	// With this constructor both bounds stay 0, which onMeasure treats as unbounded.
    	this.maxWidth = 0;
    	this.maxHeight = 0;
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // A size is replaced only when it is larger than the bound, and the mode is kept: maxWidth
        // 300 against an AT_MOST 500 spec gives AT_MOST 300, while a 200 spec stays as is.
        if (maxWidth > 0 && maxWidth < widthSize) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
        } 
 
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < heightSize) {
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
        }
         
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedLinearLayout);
        // A missing attribute defaults to 0, meaning no cap on that axis.
        maxWidth = a.getDimensionPixelSize(R.styleable.BoundedLinearLayout_boundedWidth, 0); 
        maxHeight = a.getDimensionPixelSize(R.styleable.BoundedLinearLayout_boundedHeight, 0);
        a.recycle();
    }
}
