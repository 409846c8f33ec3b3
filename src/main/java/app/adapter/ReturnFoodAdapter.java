/*
 * Lists CommonInfo entries by name in a RecyclerView as a single-choice radio list. The row whose
 * index equals selectedIndex gets the checked drawable, and all others get the unchecked one. A
 * click on a row only reports its index through SelectionListener; the caller sets the new choice
 * with updateSelectedIndex and refreshes the list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.CommonInfo;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class ReturnFoodAdapter extends RecyclerView.Adapter<ReturnFoodAdapter.ReturnFoodViewHolder> {

    private Context context;

    private List<CommonInfo> dataSource;

    private SelectionListener listener;

    /**
     * Defaults to 0, so the first row shows as checked until updateSelectedIndex is called.
     */
    private int selectedIndex;

    public ReturnFoodAdapter(Context context, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (dataSource == null) {
            return 0;
        }
        return dataSource.size();
    }

    @Override
    public ReturnFoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.return_food_cell, parent, false);
        ReturnFoodViewHolder holder = new ReturnFoodViewHolder(view, listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ReturnFoodViewHolder holder, int position) {
        // The bound index is stored in the holder so the click listener reports the row it
        // currently shows.
        int index = holder.getAbsoluteAdapterPosition();
        CommonInfo returnFoodInfo = this.dataSource.get(index);
        holder.position = index;
        holder.nameText.setText(returnFoodInfo.getName());
        if (this.selectedIndex == index) {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.radio_check));
        } else {
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.radio_uncheck));
        }
    }

    /**
     * Neither this setter nor updateSelectedIndex notifies the RecyclerView; the caller must call
     * a notify method after them.
     */
    public void updateDataSource(List<CommonInfo> dataSource) {
        this.dataSource = dataSource;
    }

    public void updateSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public interface SelectionListener {
        void onItemSelected(int index);
    }

    static class ReturnFoodViewHolder extends RecyclerView.ViewHolder {
        TextView nameText ;
        RelativeLayout cellLayout;
        ImageView    iconView;
        /**
         * Set on each bind and read when cellLayout is clicked.
         */
        int position;

        public ReturnFoodViewHolder(View itemView, final SelectionListener listener) {
            super(itemView);
            cellLayout = (RelativeLayout) itemView.findViewById(R.id.returnFoodCell);
            nameText = (TextView) itemView.findViewById(R.id.itemName);
            iconView = (ImageView) itemView.findViewById(R.id.itemIcon);
            cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  listener.onItemSelected(position);
                }
            });
        }
    }

}
