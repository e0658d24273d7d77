package com.galberix.app.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galberix.app.R;
import com.galberix.app.model.TransitSteps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Icons for the steps of a transit route. imageMap maps a step's transit mode (the server's "type",
 * Google Directions vehicle types plus WALKING) to its drawable.
 */
public class ViewUtils {

    public static Map<String, Integer> imageMap = new HashMap<String, Integer>();

    static {
        imageMap.put("WALKING", R.drawable.ic_map_black);
        imageMap.put("DRIVING", R.drawable.taxi);
        imageMap.put("BUS", R.drawable.ic_bus_nearby_red);
        imageMap.put("INTERCITY_BUS", R.drawable.ic_bus_nearby_red);
        imageMap.put("TROLLEYBUS", R.drawable.ic_bus_nearby_red);
        imageMap.put("SHARE_TAXI", R.drawable.ic_bus_nearby_red);
        imageMap.put("SUBWAY", R.drawable.ic_metro_nearby_red);
        imageMap.put("METRO_RAIL", R.drawable.ic_metro_nearby_red);
        imageMap.put("MONORAIL", R.drawable.ic_metro_nearby_red);
        imageMap.put("TRAM", R.drawable.ic_metro_nearby_red);
        imageMap.put("RAIL", R.drawable.ic_train_nearby_red);
        imageMap.put("HEAVY_RAIL", R.drawable.ic_train_nearby_red);
        imageMap.put("COMMUTER_TRAIN", R.drawable.ic_train_nearby_red);
        imageMap.put("HIGH_SPEED_TRAIN", R.drawable.ic_train_nearby_red);
        imageMap.put("LONG_DISTANCE_TRAIN", R.drawable.ic_train_nearby_red);
    }

    /**
     * Fills the container with one icon per step, in order. The container is cleared first
     * because list rows are recycled. A mode without an icon is left out.
     */
    public void addTransitImages(Context context, int count, ArrayList<TransitSteps> steps, ViewGroup container) {
        container.removeAllViews();
        int size = Utils.getPixelsFromDp(24, context);
        for (int i = 0; i < count; i++) {
            Integer drawable = imageMap.get(steps.get(i).getTransitMode());
            if (drawable == null) continue;
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = Utils.getPixelsFromDp(4, context);
            imageView.setLayoutParams(params);
            container.addView(imageView);
        }
    }
}
