/*
 * Renders a list of alarm zones as cards, each with a title, an active-state background and one
 * table row per sensor showing numbered on/off blocks and a camera button. Zone data lives in
 * parallel lists indexed by adapter position; they are filled from outside and read by
 * onBindViewHolder. A camera click gathers the image URLs stored for that sensor across all of the
 * zone's image groups and hands them to an ImageDownloader, which either starts at once or takes
 * them as a pending queue. The downloader reports back through the DownloadQueueListener methods,
 * which the adapter forwards unchanged to the hosting activity's AlarmCallback.
 */
package com.example.max.datloc;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class AlarmZoneAdapter extends RecyclerView.Adapter implements ImageDownloader.DownloadQueueListener {

    /**
     * Implemented by the hosting activity: showImages receives a finished batch, onImageRequested
     * fires before each non-empty request, and onQueueEmpty is passed on from the downloader's own
     * onQueueEmpty.
     */
    interface AlarmCallback {
        void showImages(ArrayList<String> queue);
        void onImageRequested();
        void onQueueEmpty();
    }

    /**
     * Only its size is read here, as the item count, so titles, states and zoneCodes must hold at
     * least that many entries or binding throws IndexOutOfBoundsException.
     */
    ArrayList<String> itemIds;
    ArrayList<String> titles;
    /**
     * A value of 1 marks the zone active; any other value shows it as normal.
     */
    ArrayList<Integer> states;
    /**
     * Per zone, one {title, code} pair per sensor; each character of code becomes one numbered
     * block, '0' drawn off and '1' drawn on.
     */
    ArrayList<ArrayList<String[]>> zoneCodes;
    /**
     * Per zone, a list of image groups; each group is indexed by sensor position and holds that
     * sensor's image URLs. It may be shorter than the zone list, since the click handler checks
     * the bounds.
     */
    ArrayList<ArrayList<ArrayList<ArrayList<String>>>> imageLists;
    SparseArray<ArrayList<ImageView>> imageViews;
    ImageDownloader imageLoader;
    AlarmCallback callback;
    private Context context;

    /**
     * Pixel sizes read once from dimension resources in the constructor and reused for every row
     * and block built in onBindViewHolder.
     */
    private int blockWidth = 0;
    private int blockHeight = 0;
    private int blockMargin = 0;
    private int blockMarginTop = 0;
    private int containerMarginTop = 0;
    private int containerMarginRight = 0;
    private int containerMarginBottom = 0;

    /**
     * The context must be an Activity that implements AlarmCallback; both casts throw
     * ClassCastException otherwise.
     */
    AlarmZoneAdapter(Context ctx) {
        this.context = ctx;
        this.callback = (AlarmCallback) context;

        itemIds = new ArrayList<>();
        titles = new ArrayList<>();
        states = new ArrayList<>();
        zoneCodes = new ArrayList<>();
        imageLists = new ArrayList<>();
        imageViews = new SparseArray<>();

        blockWidth = context.getResources().getDimensionPixelOffset(R.dimen.alarm_block_width);
        blockHeight = context.getResources().getDimensionPixelOffset(R.dimen.alarm_block_height);
        blockMargin = context.getResources().getDimensionPixelOffset(R.dimen.alarm_block_margin);
        blockMarginTop = context.getResources().getDimensionPixelOffset(R.dimen.alarm_block_margin_top);
        containerMarginTop = context.getResources().getDimensionPixelOffset(R.dimen.alarm_block_container_margin_top);
        containerMarginRight = context.getResources().getDimensionPixelOffset(R.dimen.alarm_block_container_margin_right);
        containerMarginBottom = context.getResources().getDimensionPixelOffset(R.dimen.alarm_block_container_margin_bottom);

        // get image download helper instance
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Downloaded images are bounded by the full screen width and the fixed alarm image height,
        // and the downloader reports back to this adapter.
        int maxWidth = dm.widthPixels;
        int maxHeight = context.getResources().getDimensionPixelOffset(R.dimen.alarm_img_height);
        imageLoader = new ImageDownloader(context, this, maxWidth, maxHeight);
    }

    @Override
    public int getItemCount() {
        return itemIds.size();
    }

    /**
     * Resolves the card's views once; the inflated layout must contain card_view holding name,
     * sensors and data_container.
     */
    public static final class ZoneViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TableLayout sensorsTable;
        public LinearLayout dataContainer;

        public ZoneViewHolder(View view) {
            super(view);
            CardView cv = (CardView) view.findViewById(R.id.card_view);
            nameView = (TextView) cv.findViewById(R.id.name);
            sensorsTable = (TableLayout) cv.findViewById(R.id.sensors);
            dataContainer = (LinearLayout) cv.findViewById(R.id.data_container);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.card_view, parent, false);
        return new ZoneViewHolder(v);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Set card title and state
        ZoneViewHolder holder_ = (ZoneViewHolder) holder;
        holder_.nameView.setText(titles.get(position));
        // An active zone gets the highlight colour and starts the shared alarm sound if sound is
        // enabled; the isPlaying check leaves a sound that is already running alone when active
        // cards are bound again.
        if (states.get(position) == 1) {
            holder_.dataContainer.setBackgroundColor(context.getResources().getColor(R.color.alarm_container_on));
            if (AlarmActivity.soundEnabled && !AlarmActivity.alarmPlayer.isPlaying()) {
                AlarmActivity.alarmPlayer.start();
            }
        } else {
            // a recycled holder may still show the active colour of another zone
            holder_.dataContainer.setBackgroundResource(0);
        }

        // Holders are recycled, so the rows of whatever zone this holder showed before are cleared
        // first.
        holder_.sensorsTable.removeAllViews();

        // process sensor codes
        int i_real = 0;
        for (int i = 0; i < zoneCodes.get(position).size(); i++) {
            String title = zoneCodes.get(position).get(i)[0];
            String code = zoneCodes.get(position).get(i)[1];
            TableLayout table = holder_.sensorsTable;
            // Sensors with an empty or "0" title or code get no row, but their index i is still
            // consumed, so camera tags keep the raw index that imageLists uses.
            if (title.equals("") || title.equals("0") || code.equals("") || code.equals("0"))
                continue;

            TableRow.LayoutParams params;
            TableRow row = new TableRow(context);
            TableLayout.LayoutParams tabparams = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tabparams.setMargins(0, containerMarginTop, 0, containerMarginBottom);
            row.setLayoutParams(tabparams);

            LinearLayout outer_lay = new LinearLayout(context);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.setMargins(0, 0, containerMarginRight, 0);
            outer_lay.setLayoutParams(params1);
            outer_lay.setOrientation(LinearLayout.VERTICAL);
            outer_lay.setGravity(Gravity.START);

            TextView sensortitle = new TextView(context);
            sensortitle.setGravity(Gravity.START);
            sensortitle.setText(title);

            LinearLayout inner_lay = new LinearLayout(context);
            LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lparams1.setMargins(0, blockMarginTop, 0, 0);
            inner_lay.setLayoutParams(lparams1);
            inner_lay.setOrientation(LinearLayout.HORIZONTAL);
            inner_lay.setGravity(Gravity.START);

            int index = 0;

            // One block per character, numbered from 1: code "101" yields block 1 on, 2 off, 3 on.
            // Characters other than '0' and '1' still give a numbered block, just without a
            // background drawable.
            for (char ch : code.toCharArray()) {
                TextView tv = new TextView(context);
                if (ch == '0') {
                    // setBackground exists from API 16; older releases need the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tv.setBackground(ContextCompat.getDrawable(context, R.drawable.alarm_zone_off));
                    } else {
                        tv.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.alarm_zone_off));
                    }
                } else if (ch == '1') {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tv.setBackground(ContextCompat.getDrawable(context, R.drawable.alarm_zone_on));
                    } else {
                        tv.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.alarm_zone_on));
                    }
                }
                LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(
                        blockWidth, blockHeight);
                lparams2.setMargins(blockMargin, 0, blockMargin, 0);
                tv.setLayoutParams(lparams2);
                tv.setGravity(Gravity.CENTER);
                // getDimension already returns pixels, so the size is applied as PX to avoid
                // scaling it a second time.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.alarm_block_text_size));
                tv.setText(String.valueOf(index + 1));
                tv.setTextColor(context.getResources().getColor(R.color.alarm_zone_text_color));

                index++;
                inner_lay.addView(tv);
            }

            outer_lay.addView(sensortitle);
            outer_lay.addView(inner_lay);

            LinearLayout cameraContainer = new LinearLayout(context);
            params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cameraContainer.setLayoutParams(params);
            cameraContainer.setOrientation(LinearLayout.HORIZONTAL);
            cameraContainer.setGravity(Gravity.START);

            ImageView cameraButton = new ImageView(context);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                cameraButton.setBackgroundDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_camera));
            } else {
                cameraButton.setBackground(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_camera));
            }

            // tags identify the card and the sensor row for the click handler
            cameraButton.setTag(R.id.image_global_id, position);
            cameraButton.setTag(R.id.image_local_id, i);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int zoneId = Integer.parseInt(view.getTag(R.id.image_global_id).toString());
                    int localId = Integer.parseInt(view.getTag(R.id.image_local_id).toString());

                    // A zone with no image entry makes the click do nothing.
                    if (zoneId >= imageLists.size()) {
                        return;
                    }

                    ArrayList<String> queue = new ArrayList<>();
                    // Takes entry localId from every group of the zone, skipping groups too short
                    // to have it. Example: groups [[a],[b,c]] and [[d]] with localId 1 give the
                    // queue [b,c], since the second group has only index 0.
                    for (int i = 0; i < imageLists.get(zoneId).size(); i++) {
                        if (localId >= imageLists.get(zoneId).get(i).size()) {
                            continue;
                        }
                        ArrayList<String> data = imageLists.get(zoneId).get(i).get(localId);
                        if (data.size() == 0) {
                            continue;
                        }
                        for (int j = 0; j < data.size(); j++) {
                            queue.add(data.get(j));
                        }
                    }

                    // notify the activity, then start the download or queue it behind the running one
                    if (queue.size() > 0) {
                        callback.onImageRequested();
                        ImageDownloader loader = imageLoader;
                        // currentQueue is set before downloadBatch starts; queues that must wait
                        // collect in pendingQueues in the order of the clicks.
                        if (loader.idle) {
                            loader.currentQueue = queue;
                            loader.downloadBatch(queue);
                            return;
                        }
                        loader.pendingQueues.add(queue);
                    }
                }
            });

            cameraContainer.addView(outer_lay);
            cameraContainer.addView(cameraButton);

            row.addView(cameraContainer);
            table.addView(row, i_real++);
        }

        holder_.sensorsTable.setVisibility(View.VISIBLE);
    }

    @Override
    public void onQueueReady(ArrayList<String> data) {
        // Passes a finished batch from the downloader straight to the activity.
        callback.showImages(data);
    }

    @Override
    public void onQueueEmpty() {
        callback.onQueueEmpty();
    }

}
