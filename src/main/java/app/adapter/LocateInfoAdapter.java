/*
 * Shows LocateInfo entries as a name plus a checkbox image in a RecyclerView. The image reflects
 * each entry's Status field. Tapping the image only reports the row position to CheckListener, so
 * changing Status and refreshing the row is left to the caller.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.fwyzl.model.LocateInfo;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

public class LocateInfoAdapter extends RecyclerView.Adapter<LocateInfoAdapter.LocateHolder> {

    private Context context;

    private CheckListener listener;

    private List items;// element: LocateInfo

    public LocateInfoAdapter(Context context, CheckListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public LocateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.locate_info_cell, parent, false);
        LocateHolder holder = new LocateHolder(v, listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(LocateHolder holder, int position) {
        int index = holder.getAbsoluteAdapterPosition();
        // Uses the holder's absolute adapter position, which is also the index later reported on
        // click.
        LocateInfo info = (LocateInfo) items.get(index);
        holder.position = index;
        holder.name.setText(info.Name);

        // Status 0 shows the checked image, and every other value shows the unchecked one.
        if (info.Status == 0) {
            holder.addImage.setBackground(context.getResources().getDrawable(R.drawable.cb_checked));
        } else {
            holder.addImage.setBackground(context.getResources().getDrawable(R.drawable.cb_uncheck));
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    // 数据刷新
    public void updateDatasource(List<LocateInfo> list) {
        // Replaces the list reference without notifying the adapter.
        this.items = list;
    }

    static class LocateHolder extends RecyclerView.ViewHolder {

        /**
         * Updated on every bind so a reused holder reports the row it currently displays.
         */
        int position;

        TextView name;
        ImageView addImage;

        public LocateHolder(View v, final CheckListener listener) {
            super(v);
            this.name = (TextView) v.findViewById(R.id.tvName);
            this.addImage = (ImageView) v.findViewById(R.id.imgAdd);
            // Only the checkbox image is clickable, not the whole row or the name.
            this.addImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCheckChanged(position);
                }
            });
        }
    }

    public static interface CheckListener {
        void onCheckChanged(int position);
    }
}
