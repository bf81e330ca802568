/*
 * Runs a tolerance-based flood fill through FloodEraser from a seed point into the given pixel
 * buffer and target bitmap. The constructor performs one fill at once on the calling thread with
 * tolerance 20; run(), if the thread is started, repeats each stored seed with tolerance 60 and
 * then posts to uiHandler, which calls onComplete when notifyOnDone is true.
 */
package com.telmeLix.helpers.eraser;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class FloodFillThread extends Thread {

    ArrayList<Point> seedPoints;

    ArrayList<Integer> fillColors;

    int seedColor;

    Bitmap sourceBitmap;

    Bitmap targetBitmap;

    boolean notifyOnDone;

    Runnable onComplete;

    int[] pixelBuffer;

    /**
     * uiHandler is created by its field initializer before this body runs, on the constructing
     * thread's Looper, so construction needs a thread that has one.
     */
    public FloodFillThread(Runnable onComplete, Bitmap sourceBitmap, Bitmap targetBitmap, Point seedPoint, int seedColor, int fillColor, int[] pixelBuffer, boolean notifyOnDone) {

        this.sourceBitmap = sourceBitmap;
        this.targetBitmap = targetBitmap;
        seedPoints = new ArrayList<>();
        seedPoints.add(seedPoint);
        this.seedColor = seedColor;
        fillColors = new ArrayList<>();
        fillColors.add(fillColor);
        this.onComplete = onComplete;
        this.notifyOnDone = notifyOnDone;
        this.pixelBuffer = pixelBuffer;

        //the first fill runs right away on the calling thread
        FloodEraser eraser = new FloodEraser(this.sourceBitmap, this.targetBitmap, this.seedColor, fillColors.get(0), this.pixelBuffer);
        eraser.setTolerance(20);

        eraser.floodFill(seedPoints.get(0).x, seedPoints.get(0).y);

    }

    @Override
    public void run() {

        for (int i = 0; i < seedPoints.size(); i++) {

            FloodEraser eraser = new FloodEraser(sourceBitmap, targetBitmap, seedColor, fillColors.get(i), this.pixelBuffer);
            eraser.setTolerance(60);

            eraser.floodFill(seedPoints.get(i).x, seedPoints.get(i).y);

        }

        uiHandler.sendEmptyMessage(0);
    }

    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // With notifyOnDone true, onComplete must be non-null.
            if (notifyOnDone) {
                onComplete.run();
            }
        }
    };
}
