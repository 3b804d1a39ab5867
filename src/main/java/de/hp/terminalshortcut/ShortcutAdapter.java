/*
 * Binds stored shortcuts to list rows in a RecyclerView. onCreateViewHolder inflates list_item and
 * caches its views in ShortcutViewHolder. onBindViewHolder fills those views from the shortcut at
 * that position, asks the shared IconHelper for the icon drawable, and hands drag, click and
 * long-click to the inherited SortedAdapter hooks.
 */
package de.hp.terminalshortcut;

import app.sorting.SortedAdapter;

import de.hp.terminalshortcut.model.Shortcut;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShortcutAdapter extends SortedAdapter<Shortcut> {
    private final IconHelper iconHelper;

    public ShortcutAdapter(IconHelper iconHelper) {
        super(Shortcut.class);
        this.iconHelper = iconHelper;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        final ShortcutViewHolder holder = (ShortcutViewHolder) viewHolder;
        final Shortcut shortcut = getItem(i);

        holder.nameView.setText(shortcut.getName());
        holder.iconView.setImageDrawable(iconHelper.getIconDrawable(shortcut.getIconId()));

        bindDragHandle(holder, holder.dragHandleView);

        // Type 1 marks an SSH shortcut, so its command gets an "SSH: " prefix. In both branches
        // newlines show as ↩ to keep the command on one line, so "cd /" followed by a newline and
        // "ls" appears as "cd / ↩ ls".
        if(shortcut.getType() == 1) {
            holder.commandView.setText("SSH: " + shortcut.getCommand().replace("\n", " \u21a9 "));
        } else {
            holder.commandView.setText(shortcut.getCommand().replace("\n", " \u21a9 "));
        }

        holder.root.setOnClickListener(view -> {
            dispatchItemClick(shortcut);
        });

        // Returning true consumes the long press, so the click listener does not also fire and
        // only the selection is dispatched.
        holder.root.setOnLongClickListener(view -> {
            dispatchSelect(shortcut);
            return true;
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        View view = inflater.inflate(R.layout.list_item, viewGroup, false);

        return new ShortcutViewHolder(view);
    }

    class ShortcutViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView commandView;
        ImageView iconView;
        ImageView dragHandleView;
        LinearLayout root;

        ShortcutViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.root);
            nameView = itemView.findViewById(R.id.commandname);
            commandView = itemView.findViewById(R.id.command);
            iconView = itemView.findViewById(R.id.icon);
            dragHandleView = itemView.findViewById(R.id.drag_handle);
        }
    }
}
