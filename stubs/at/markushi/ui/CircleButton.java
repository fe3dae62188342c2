// Stand-in for the circlebutton library's CircleButton, which no reachable registry serves: an
// image button drawn on a circle of the background colour that the layout gives it.
package at.markushi.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleButton extends ImageView {

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() instanceof ColorDrawable) {
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(((ColorDrawable) getBackground()).getColor());
            setBackground(circle);
        }
    }
}
