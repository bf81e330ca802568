package com.telmeLix.helpers;

/**
 * Created by the gallery screen next to its views; the app calls nothing on it.
 */
public class ActivityHelper {
}
