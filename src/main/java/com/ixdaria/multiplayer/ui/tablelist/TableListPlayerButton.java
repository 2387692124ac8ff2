/*
 * Draws one seat button of a table row: a vertical gradient fill with an optional rounded
 * top-right corner and a border along the left and bottom edges, with the base button drawing the
 * label on top. Paints and paths are built in onLayout whenever the bounds change and are reused
 * by onDraw. setPlayerInfo switches between an occupied seat, disabled and showing the player's
 * name, and an empty seat labelled "Join". The click wrapper highlights a tapped seat briefly.
 */
package com.ixdaria.multiplayer.ui.tablelist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.ui.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableListPlayerButton extends AppCompatButton
{
    private static final Logger logger = LoggerFactory.getLogger("TableListPlayerButton");

    private PlayerInfo playerInfo;          // current player
    private boolean active = false;         // button is highlighted for a period of time after it is tapped
    private boolean roundedTopRightCorner = false;  // draw top right corner using an arc
    private Paint borderPaint;
    private Paint gradientPaint;
    private Paint pressedGradientPaint;
    private Paint activeGradientPaint;
    private Paint disabledGradientPaint;
    private Path gradientPath;
    private Path borderPath;

    public TableListPlayerButton(Context context)
    {
        super(context);
        setup();
    }

    public TableListPlayerButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup();
    }

    public TableListPlayerButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup();
    }

    protected void setup()
    {
        Resources resources = getContext().getResources();

        // do not show button background in default or pressed states -- the table listview cell background will handle that
        StateListDrawable states = new StateListDrawable();
        // Both the pressed and default states are transparent, so no framework background is
        // drawn; the pressed look comes only from pressedGradientPaint in onDraw.
        states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.TRANSPARENT));
        states.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        setBackground(states);

        // text shadow
        setShadowLayer(AndroidUtils.dpToPx(1), 0, AndroidUtils.dpToPx(1), resources.getColor(R.color.multiplayer_table_list_table_text_shadow));
        setTextAppearance(getContext(), R.style.MultiplayerTableListPlayerButton);

        // Long player names stay on one line and end in an ellipsis, with dpToPx(4) of horizontal
        // padding and none vertically.
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        setGravity(Gravity.CENTER);
        setPadding((int)AndroidUtils.dpToPx(4), 0, (int)AndroidUtils.dpToPx(4), 0);

        borderPaint = new Paint();
        borderPaint.setColor(resources.getColor(R.color.multiplayer_table_list_table_border));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AndroidUtils.dpToPx(1));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // create gradient whenever layout changes and then cache the paint
        if (changed)
        {
            Resources resources = getContext().getResources();

            // Each gradient spans y from 0 to the current height, so a height change needs fresh
            // shaders; each state gets its own paint, so onDraw only has to pick one.
            gradientPaint = new Paint();
            gradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), resources.getColor(R.color.multiplayer_table_list_selectable_seat_gradient_top), resources.getColor(R.color.multiplayer_table_list_selectable_seat_gradient_bottom), Shader.TileMode.CLAMP));

            pressedGradientPaint = new Paint();
            pressedGradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), resources.getColor(R.color.multiplayer_table_list_selected_seat_gradient_top), resources.getColor(R.color.multiplayer_table_list_selected_seat_gradient_bottom), Shader.TileMode.CLAMP));

            activeGradientPaint = new Paint();
            activeGradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), resources.getColor(R.color.multiplayer_table_list_active_seat_gradient_top), resources.getColor(R.color.multiplayer_table_list_active_seat_gradient_bottom), Shader.TileMode.CLAMP));

            disabledGradientPaint = new Paint();
            disabledGradientPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), resources.getColor(R.color.multiplayer_table_list_disabled_seat_gradient_top), resources.getColor(R.color.multiplayer_table_list_disabled_seat_gradient_bottom), Shader.TileMode.CLAMP));

            // create paths for border and gradient
            float padding = AndroidUtils.dpToPx(1)/2;
            borderPath = new Path();
            // The border is an open path, running down the left edge and then across the bottom to
            // the full width; the top and right edges get no line.
            borderPath.moveTo(padding, 0);
            borderPath.lineTo(padding, getHeight()-padding);
            borderPath.lineTo(getWidth(), getHeight()-padding);

            gradientPath = new Path();
            gradientPath.moveTo(0, 0);
            gradientPath.lineTo(0, getHeight());
            gradientPath.lineTo(getWidth(), getHeight());
            if (roundedTopRightCorner)
            {
                // With radius r, the right edge stops at y = r, then arcTo sweeps -90 degrees from
                // the 0-degree point (width, r) of the oval (width-2r, 0)-(width, 2r) to its top
                // point (width-r, 0); close() runs along the top back to (0, 0).
                float arcRadius = AndroidUtils.dpToPx(15);
                gradientPath.lineTo(getWidth(), arcRadius);
                gradientPath.arcTo(new RectF(getWidth() - (arcRadius * 2), 0, getWidth(), arcRadius * 2), 0, -90);
            }
            else
                gradientPath.lineTo(getWidth(), 0);
            gradientPath.close();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Rect clipBounds = canvas.getClipBounds();
        canvas.save();
        // Drawing is shifted to the clip rectangle's top-left corner, and save/restore limits that
        // shift to the fill and border, so super.onDraw draws the text in the usual coordinates.
        canvas.translate(clipBounds.left, clipBounds.top);

        // draw the gradient
        logger.debug("draw button enabled {} active {} pressed {}", isEnabled(), active, isPressed());
        // Priority is disabled, then active, then pressed, then normal: a disabled seat never
        // shows the active or pressed fill, and an active seat keeps its highlight while pressed.
        Paint gradPaint = (!isEnabled()) ? disabledGradientPaint : ((active) ? activeGradientPaint : ((isPressed()) ? pressedGradientPaint : gradientPaint));
        canvas.drawPath(gradientPath, gradPaint);

        // draw the border
        canvas.drawPath(borderPath, borderPaint);
        canvas.restore();

        // draw text
        super.onDraw(canvas);
    }

    public void setRoundedTopRightCorner(boolean rounded)
    {
        // Takes effect only when onLayout next rebuilds the paths with changed bounds, so it must
        // be called before such a layout.
        roundedTopRightCorner = rounded;
    }

    public void setPlayerInfo(PlayerInfo playerInfo)
    {
        this.playerInfo = playerInfo;

        Resources resources = getContext().getResources();

        // An occupied seat is disabled and its highlight cleared; an empty seat is enabled for
        // joining but keeps whatever active state it had.
        if (this.playerInfo != null)
        {
            active = false;
            setEnabled(false);
            setText(this.playerInfo.getName());
            setTextColor(resources.getColor(R.color.multiplayer_table_list_table_dull_text));
        }
        else
        {
            setEnabled(true);
            setText("Join");
            setTextColor(resources.getColor(R.color.multiplayer_table_list_table_text));
        }

        invalidate();
    }

    public void setActive(boolean active)
    {
        if (this.active != active)
        {
            this.active = active;
            invalidate();
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener)
    {
        // The given listener is wrapped: clicks on a disabled (occupied) seat are dropped, and an
        // enabled seat is marked active before the callback and reset after a delay of 5 through
        // AndroidUtils.runOnMainLooperAfterDelay.
        super.setOnClickListener(view -> {
            if (isEnabled())
            {
                setActive(true);
                onClickListener.onClick(view);
                AndroidUtils.runOnMainLooperAfterDelay(() -> setActive(false), 5);
            }
        });
    }
}
