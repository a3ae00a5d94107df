/*
 * Backs a list view with a fixed copy of users, building each row's view once and caching it by
 * position so later calls return the same view. Building a row sets the user's name and, when the
 * user has an avatar URL, asks an AsyncImageLoader for the image. Its callback puts the image on
 * that row's avatar view. shutdown calls cancel on the loader.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.common.User;
import com.norvavo.android.ui.util.AsyncImageLoader;
import com.norvavo.android.util.LibLog;

public class UsersListAdapter extends BaseAdapter {
    
    private static final String TAG = UsersListAdapter.class.getSimpleName();
    private User[] users;
    private View[] views;
    private AsyncImageLoader imageLoader;
    
    /**
     * The views cache has one slot per user position, and every slot stays null until that
     * position is first requested.
     */
    public UsersListAdapter(User[] users) {
        this.users = users.clone();
        views = new View[users.length];
        imageLoader = new AsyncImageLoader();
    }

    @Override
    public int getCount() {
        return users.length;
    }

    @Override
    public Object getItem(int position) {
        return users[position];
    }

    @Override
    public long getItemId(int position) {
        // The row id is the email's hash code, so users with equal emails, or emails whose hashes
        // collide, get the same id. A null email throws NullPointerException.
        String email = users[position].getEmail();
        
        return email.hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (position < 0 || position >= users.length) {
            throw new IndexOutOfBoundsException("Invalid users' list item index");
        }
        
        View result;
        
        // Locking on the adapter makes the check and fill of a cache slot one step, so a position
        // is inflated at most once among callers that lock this adapter.
        synchronized (this) {
            // A cached row is returned as is, and convertView is ignored. Each row keeps the same
            // view for the adapter's lifetime.
            if (views[position] != null) {
                result = views[position];
            } else {
                final User user = users[position];
                
                LayoutInflater inflater = (LayoutInflater) parent.getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.applause_user, null);
                
                ImageView avatar = (ImageView) view.findViewById(R.id.applause_user_avatar);
                // The callback captures this row's ImageView. An avatar that arrives later still
                // lands in the cached row returned from here.
                loadAvatar(position, user, avatar);
                
                TextView userName = (TextView) view.findViewById(R.id.applause_user_name);
                userName.setText(user.getName());
                
                result = view;
                views[position] = view;
            }
        }
        
        return result;
    }
    
    private void loadAvatar(final int position, final User user, final ImageView avatar) {
        if (user.getAvatarUrl() != null) {
            // The position, as a string, is the key passed to the loader for this request.
            imageLoader.loadImage(Integer.toString(position), user.getAvatarUrl(),
                new AsyncImageLoader.Callback() {
                    @Override
                    public void onImageLoaded(Drawable image) {
                        // A null image is skipped, so the avatar view keeps whatever the layout
                        // gave it.
                        if (image != null) {
                            LibLog.i(TAG, "Avatar #" + position + " loaded from URL: " + user.getAvatarUrl());
                            avatar.setImageDrawable(image);
                        }
                    }
                });
        }
    }
    
    /**
     * Only the loader is cancelled. Cached views and users are kept.
     */
    public void shutdown() {
        imageLoader.cancel();
    }
}
