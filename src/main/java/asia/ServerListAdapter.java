/*
 * Binds a list of ListAdapterItem rows to a RecyclerView using two layouts: a titled separator,
 * and a server row with city, country, a favorite toggle and a connected mark. Row and toggle
 * clicks look up the current adapter position and pass that item's server to one
 * ServerListClickListener. Only the row whose IP equals the one set through setConnectedServer
 * shows the mark.
 */
package asia;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.normeria.pty.ltd.R;

import java.util.ArrayList;

/**
 * Shows the fragment's own item list: separator rows and server rows with a favorite toggle and a
 * connected mark.
 */
public class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_SERVER = 0;
    private static final int VIEW_SEPARATOR = 1;

    /**
     * Kept by reference, not copied: the caller's list sees every refill, and the click handlers
     * index into it.
     */
    private final ArrayList<ListAdapterItem> items;
    private ServerListClickListener listener;
    private String connectedIp;

    public ServerListAdapter(ArrayList<ListAdapterItem> items) {
        this.items = items;
    }

    public void setServerListClickListener(ServerListClickListener listener) {
        this.listener = listener;
    }

    /**
     * Refills the list it was given, so the caller's list keeps showing here.
     */
    public void updateItemList(ArrayList<ListAdapterItem> newItems) {
        // newItems must be a different list from items, because clearing first would otherwise
        // empty both before the copy.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setConnectedServer(String ip) {
        connectedIp = ip;
        notifyDataSetChanged();
    }

    public void clearConnetedServers() {
        connectedIp = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 or 2 selects the separator layout; anything else, including an item built from a
        // server (type 0), uses the server layout.
        return items.get(position).isSeparator() ? VIEW_SEPARATOR : VIEW_SERVER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_SEPARATOR)
            return new SeparatorHolder(inflater.inflate(R.layout.asia_separator_item, parent, false));
        return new ServerHolder(inflater.inflate(R.layout.asia_server_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListAdapterItem item = items.get(position);
        if (holder instanceof SeparatorHolder) {
            ((TextView) holder.itemView).setText(item.getType() == 1 ? "Favorites" : "Locations");
            return;
        }
        ServerHolder serverHolder = (ServerHolder) holder;
        ServerAsia server = item.getServer();
        serverHolder.city.setText(server.getCity());
        serverHolder.country.setText(server.getCountry());
        // Set on every bind because holders are recycled; a row reused from a favorite would
        // otherwise stay checked.
        serverHolder.favorite.setChecked(ServerXMLAttrTemplate.SERVER_TYPE_FAVORITE.equals(server.getType()));
        // The null check keeps a server without an IP from throwing; with connectedIp null, equals
        // is false and no row is marked.
        serverHolder.connected.setVisibility(server.getIp() != null && server.getIp().equals(connectedIp)
                ? View.VISIBLE : View.GONE);
    }

    static class SeparatorHolder extends RecyclerView.ViewHolder {
        SeparatorHolder(View itemView) {
            super(itemView);
        }
    }

    class ServerHolder extends RecyclerView.ViewHolder {
        final TextView city, country, connected;
        final ToggleButton favorite;

        ServerHolder(View itemView) {
            super(itemView);
            city = (TextView) itemView.findViewById(R.id.server_city);
            country = (TextView) itemView.findViewById(R.id.server_country);
            connected = (TextView) itemView.findViewById(R.id.server_connected);
            favorite = (ToggleButton) itemView.findViewById(R.id.server_favorite);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, not at bind, because rows shift after a refill.
                    // NO_POSITION means the row has no current item, so the click is dropped.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION)
                        listener.onConnectionClick(items.get(position).getServer(), position);
                }
            });
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION)
                        listener.onFavoriteClick(items.get(position).getServer(), position);
                }
            });
        }
    }
}
