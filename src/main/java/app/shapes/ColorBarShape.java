/*
 * Draws a horizontal bar split into equal segments, one per color in array order, each stroked as
 * a line across the vertical middle of the shape's width.
 */
package app.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

public class ColorBarShape extends Shape
{
    private int[] colors;
    
    private float strokeWidth;

    public ColorBarShape(float strokeWidth, int colors[])
    {
        super();

        this.strokeWidth = strokeWidth;
        this.colors = colors;
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        // Each color gets the same share of the width: with 4 colors each segment spans 0.25 of
        // it, so the third runs from 0.5 to 0.75 of getWidth().
        float lengthPerColor = 1.0f / colors.length;
        paint.setStrokeWidth(strokeWidth);

        int index = 0;
        for (int color : colors)
        {
            paint.setColor(color);
            canvas.drawLine(index * lengthPerColor * getWidth(), (float) getHeight() / 2, (index + 1) * lengthPerColor * getWidth(), (float) getHeight() / 2, paint);

            index++;
        }
    }

}
