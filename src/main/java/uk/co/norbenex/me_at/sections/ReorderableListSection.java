/*
 * Shows a script-described list as a vertical RecyclerView whose rows are child sections, and lets
 * the user drag rows up or down to reorder them. The adapter reads the row count from the script's
 * "numberOfItems" and asks "sectionForIndex" for each row's section. The drag callback tracks the
 * row last crossed in onMoved and drops it again in onChildDraw if the dragged row falls back. On
 * release, clearView asks the script to "reorder" and sends "dragEnded" to the dragged row's
 * section. The two dispatch flags are shared between onSelectedChanged and clearView across a
 * drag.
 */
package uk.co.norbenex.me_at.sections;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.factories.SectionsFactory;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;

public class ReorderableListSection
        extends Section
        implements ReorderableListSectionJsExport {

    private static final String TAG = "ReorderableListSection: ";

    /**
     * Set when "dragStarted" is sent and cleared once the drag goes idle; mDragEndedDispatched is
     * cleared at each drag start and set whenever clearView sends "dragEnded".
     */
    private boolean mDragStartedDispatched = false;
    private boolean mDragEndedDispatched = false;

    public ReorderableListSection(Context context, JSObject jsScreen, Float width) {
        super(context, jsScreen, width);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsSection, Float viewWidth) {
        LogManager.log("Creating ReorderableListSection...");
        RecyclerView recyclerView = new RecyclerView(context);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new MarginItemDecoration());
        ReorderableListAdapter adapter = new ReorderableListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Drag directions UP and DOWN with swipe directions 0, so rows can only be dragged
        // vertically and never swiped away.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

                    // Holder of the row the dragged one last moved past; null at release means no
                    // reorder is requested.
                    ViewHolder mTarget;

                    @Override
                    public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
                        // Returning true makes ItemTouchHelper call onMoved for each row crossed;
                        // the adapter's data is left unchanged during the drag.
                        return true;
                    }

                    @Override
                    public void onSelectedChanged(@Nullable ViewHolder viewHolder, int actionState) {
                        super.onSelectedChanged(viewHolder, actionState);

                        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                            // In the drag state the holder is non-null and always a
                            // ReorderableListViewHolder, so "dragStarted" goes to that row's own
                            // section, not to the list section.
                            JSObject jsSection = ((ReorderableListAdapter.ReorderableListViewHolder) viewHolder).section.mJsSection;
                            LogManager.log(TAG + "Will invoke dragStarted");
                            mJSCoreBridge.invoke(jsSection, "dragStarted");
                            mDragStartedDispatched = true;
                            mDragEndedDispatched = false;
                        }

                        // Going idle only clears the start flag; "dragEnded" is sent from
                        // clearView.
                        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                            if (mDragStartedDispatched) {
                                LogManager.log(TAG + "Will invoke ACTION_STATE_IDLE");
                                mDragStartedDispatched = false;
                                LogManager.log(TAG + "Will invoke dragEnded");
                            }
                        }
                    }

                    @Override
                    public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {

                    }

                    @Override
                    public void onMoved(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, int fromPos, @NonNull ViewHolder target, int toPos, int x, int y) {
                        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                        LogManager.log(TAG + "Will invoke onMoved fromPos = " + fromPos + ", toPos = " + toPos);
                        //Remember the drop target; the reorder is applied in clearView.
                        mTarget = target;
                    }

                    @Override
                    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        // dragged.getTop() stays at the row's laid-out position during the drag,
                        // so top adds the finger offset dY. For a 100px row at top 0 and a target
                        // spanning 100 to 200 below it, past needs dY above 100, so at dY 60 the
                        // target is forgotten. For a target spanning 0 to 100 above a row at top
                        // 100, dY must be below -100.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        // Forget the remembered target once the dragged row is no longer past it.
                        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive && mTarget != null) {
                            View dragged = viewHolder.itemView;
                            View targetView = mTarget.itemView;
                            float top = dragged.getTop() + dY;
                            boolean past = targetView.getTop() > dragged.getTop()
                                    ? top + dragged.getHeight() > targetView.getBottom()
                                    : top < targetView.getTop();
                            if (!past) {
                                mTarget = null;
                            }
                        }
                    }

                    @Override
                    public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
                        super.clearView(recyclerView, viewHolder);
                        // Position of the dragged row, still its original one because no move was
                        // applied while dragging.
                        int from = viewHolder.getAdapterPosition();
                        // A drag that never passed over another row returns here, so the script
                        // gets no reorder, only dragEnded.
                        if (mTarget == null) {
                            mJSCoreBridge.invoke(((ReorderableListAdapter.ReorderableListViewHolder) viewHolder).section.mJsSection, "dragEnded");
                            mDragEndedDispatched = true;
                            return;
                        }

                        int to = mTarget.getAdapterPosition();

                        //Nothing's changed so...
                        if (from == to) {
                            return;
                        }

                        ReorderableListAdapter adapter = (ReorderableListAdapter) recyclerView.getAdapter();
                        // Asks the script to reorder its items; the rows are then rebound so each
                        // row's section refreshes.
                        adapter.moveItem(from, to);

                        try {
                            LogManager.log(TAG + "recyclerView.isAnimating() = " + recyclerView.isAnimating());
                            LogManager.log(TAG + "recyclerView.isInLayout() = " + recyclerView.isInLayout());
                            LogManager.log(TAG + "recyclerView.isComputingLayout() = " + recyclerView.isComputingLayout());
                            // RecyclerView throws if notified while it is computing a layout or
                            // scrolling; the catch retries on a later message-loop pass through
                            // post.
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            LogManager.log(TAG + " 2 recyclerView.isAnimating() = " + recyclerView.isAnimating());
                            LogManager.log(TAG + " 2 recyclerView.isInLayout() = " + recyclerView.isInLayout());
                            LogManager.log(TAG + " 2 recyclerView.isComputingLayout() = " + recyclerView.isComputingLayout());
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    LogManager.log(TAG + " 3 recyclerView.isAnimating() = " + recyclerView.isAnimating());
                                    LogManager.log(TAG + " 3 recyclerView.isInLayout() = " + recyclerView.isInLayout());
                                    LogManager.log(TAG + " 3 recyclerView.isComputingLayout() = " + recyclerView.isComputingLayout());

                                    try {
                                        adapter.notifyDataSetChanged();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            e.printStackTrace();
                        }

                        LogManager.log(TAG + "clearView for position = " + from);

                        //and let the script know that the moves have been done.
                        JSObject jsSection = ((ReorderableListAdapter.ReorderableListViewHolder) viewHolder).section.mJsSection;
                        mJSCoreBridge.invoke(jsSection, "dragEnded");
                        mDragEndedDispatched = true;
                        //and cleanup
                        mTarget = null;
                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return recyclerView;
    }

    @Override
    public RecyclerView getSectionView() {
        return (RecyclerView) super.getSectionView();
    }

    public class MarginItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // "gap" is read in dp from the script on each call, so a changed gap takes effect at
            // the next layout. With 3 items and an 8dp gap, positions 0 and 1 get an 8dp bottom
            // offset and position 2 gets none.
            int gapInPx = Dp.toPx(JSCoreBridge.getInstance().getFloat(mJsSection, "gap", 0.0f)).intValue();
            int numberOfItems = (int) JSCoreBridge.getInstance().getFloat(mJsSection, "numberOfItems", 0.0f);
            //Add margin to all but the last one item in the list.
            if (parent.getChildAdapterPosition(view) != numberOfItems - 1) {
                outRect.bottom = gapInPx;
            }
        }
    }

    @Override
    public void configure() {
        // Full width and content height. A JSException from the script is printed, and
        // configuration stops at that point.
        try {
            ViewGroup.MarginLayoutParams layoutParams =
                    new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getSectionView().setLayoutParams(layoutParams);

            super.configure();

        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    public class ReorderableListAdapter extends RecyclerView.Adapter<ReorderableListAdapter.ReorderableListViewHolder> {

        AsyncListDiffer differ = new AsyncListDiffer<>(this, differCallBack);

        class ReorderableListViewHolder extends RecyclerView.ViewHolder {
            Section section;
            public ReorderableListViewHolder(@NonNull View itemView, Section section) {
                super(itemView);
                this.section = section;
            }
        }

        /**
         * getItemViewType returns the position, so viewType here is the row index passed to
         * "sectionForIndex". The section's view is wrapped in a full-width LinearLayout that
         * centers it.
         */
        @NonNull
        @Override
        public ReorderableListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            JSObject sectionJSObject = mJSCoreBridge.invoke(mJsSection, "sectionForIndex", viewType).toObject();
            Section section = SectionsFactory.sectionForJSValue(getContext(), mScreen, mScreen.mJsScreen, sectionJSObject);
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.setGravity(Gravity.CENTER);

            View view = section.getSectionView();

            linearLayout.addView(view);
            ReorderableListViewHolder holder = new ReorderableListViewHolder(linearLayout, section);
            // Each holder owns a section built for one index, so it is kept out of the recycled
            // pool; onBindViewHolder sets this again on every bind.
            holder.setIsRecyclable(false);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ReorderableListViewHolder holder, int position) {
            holder.setIsRecyclable(false);
            holder.section.refresh();

            LogManager.log(TAG + "onBindViewHolder for position = " + position);
        }

        @Override
        public int getItemCount() {
            // The script value is truncated to an int. A missing "numberOfItems" gives 0, which
            // means an empty list.
            return (int) JSCoreBridge.getInstance().getFloat(mJsSection, "numberOfItems", 0.0f);
        }

        void moveItem(int from, int to) {
            LogManager.log(TAG + "Will invoke reorder from = " + from + ", to = " + to);
            mJSCoreBridge.invoke(mJsSection, "reorder", from, to);
        }

        @Override
        public int getItemViewType(int position) {
            // A distinct view type per position means a holder created for one index is never
            // reused for another.
            return position;
        }
    }

    /**
     * Uses equals for both item identity and contents, so two equal objects count as the same
     * unchanged item.
     */
    DiffUtil.ItemCallback<Object> differCallBack = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return ((oldItem).equals((newItem)));
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return ((oldItem).equals((newItem)));
        }
    };

    @Override
    protected SectionProxy getProxy(JSContext jsContext) throws JSException {
        // The proxy publishes the methods of ReorderableListSectionJsExport to the script context
        // via proxyMethods.
        return new ReorderableListSectionProxy(jsContext);
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
    }

    class ReorderableListSectionProxy extends SectionProxy implements ReorderableListSectionJsExport {
        public ReorderableListSectionProxy(JSContext jsContext) throws JSException {
            super(jsContext);
            JSCoreBridge.getInstance().proxyMethods(this, ReorderableListSectionJsExport.class);
        }
    }
}
