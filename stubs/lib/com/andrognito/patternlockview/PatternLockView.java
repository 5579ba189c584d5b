/*
 * Stand-in for PatternLockView of com.andrognito.patternlockview (the pattern lock view library;
 * no registry serves it): a 3x3 grid of dots; a touch that runs over dots draws a pattern, told to
 * the listeners (onStarted, onProgress, onComplete when the finger is lifted, onCleared).
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    private static final int SIZE = 3;

    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /** The dot's place on the grid, row by row from 0. */
        public int getId() {
            return row * SIZE + column;
        }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(4);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                // fall through
            case MotionEvent.ACTION_MOVE:
                // Only the dot under the finger is added, so a straight move that jumps past a dot
                // leaves that dot out, unlike the library, which also adds the dot skipped in
                // between.
                Dot dot = hit(event.getX(), event.getY());
                if (dot != null) {
                    pattern.add(dot);
                    invalidate();
                    List<Dot> progress = new ArrayList<>(pattern);
                    for (PatternLockViewListener listener : listeners) {
                        if (progress.size() == 1) {
                            listener.onStarted();
                        }
                        listener.onProgress(progress);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty()) {
                    List<Dot> complete = new ArrayList<>(pattern);
                    for (PatternLockViewListener listener : listeners) {
                        listener.onComplete(complete);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** The dot not yet in the pattern within a third of a cell of (x, y); null if none. */
    private Dot hit(float x, float y) {
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE
                || Math.hypot(x - centerX(column), y - centerY(row))
                > Math.min(cellWidth, cellHeight) / 3) {
            return null;
        }
        for (Dot dot : pattern) {
            if (dot.row == row && dot.column == column) {
                return null;
            }
        }
        return new Dot(row, column);
    }

    private float centerX(int column) {
        return (column + 0.5f) * getWidth() / SIZE;
    }

    private float centerY(int row) {
        return (row + 0.5f) * getHeight() / SIZE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / (SIZE * 8f);
        paint.setStyle(Paint.Style.STROKE);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                canvas.drawCircle(centerX(column), centerY(row), radius, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < pattern.size(); i++) {
            Dot dot = pattern.get(i);
            canvas.drawCircle(centerX(dot.column), centerY(dot.row), radius, paint);
            if (i > 0) {
                Dot previous = pattern.get(i - 1);
                canvas.drawLine(centerX(previous.column), centerY(previous.row),
                        centerX(dot.column), centerY(dot.row), paint);
            }
        }
    }
}
