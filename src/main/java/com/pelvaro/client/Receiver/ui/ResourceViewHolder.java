/*
 * A recycler row that shows one Resource's title, thumbnail and favorite flag, and forwards clicks
 * to a ResourceListener. bind detaches the row from its previous resource and observes the new
 * one. Observer callbacks may arrive on any thread, so update posts a message to a main-looper
 * Handler, which re-reads the resource's image on the UI thread. A favorite click that the
 * listener accepts puts the button into its spinner state until the next setFavorite.
 */
package com.pelvaro.client.Receiver.ui;

import app.resources2.DrawableIds;
import app.resources2.ViewIds;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;

import java.util.Observable;
import java.util.Observer;

public class ResourceViewHolder extends RecyclerView.ViewHolder implements Observer, View.OnClickListener {
    private final ImageView thumbnail;
    private final TextView title;
    private final FavoriteButton favoriteButton;
    private final Button actionButton;
    private Resource resource;

    public interface ResourceListener {
        public void onOpen(Resource resource);
        public void onAction(Resource resource);
        public boolean onFavoriteClick(Resource resource);
    }

    private final ResourceListener listener;

    private final Handler handler;

    public ResourceViewHolder(View itemView, ResourceListener listener) {
        super(itemView);
        itemView.setOnClickListener(this);
        thumbnail = itemView.findViewById(ViewIds.resourceImage);
        title = itemView.findViewById(ViewIds.resourceTitle);
        favoriteButton = itemView.findViewById(ViewIds.resourceFavorite);
        actionButton = itemView.findViewById(ViewIds.resourceAction);
        favoriteButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        thumbnail.setOnClickListener(this);
        title.setOnClickListener(this);
        favoriteButton.setVisibility(View.VISIBLE);
        if(resource != null && resource instanceof SfResource && ((SfResource)resource).isMandatory()){
            favoriteButton.setVisibility(View.GONE);
        }
        this.listener = listener;
        // Any view touch from update is routed through the main looper, since Observable
        // notifications can come from background threads.
        handler = new Handler(Looper.getMainLooper()) {
            private void refreshThumbnail() {
                updateImage();
            }
            @Override
            public void handleMessage(Message m) {
                if (m.what == 1) {
                    // The refresh is posted again rather than run inline, so it runs as a separate
                    // main-thread task after the current message.
                    post(this::refreshThumbnail);
                }
            }
        };
    }

    private void updateImage() {
        // A resource must already be bound; a null bitmap falls back to the default drawable.
        Bitmap map = resource.getImage();
        if (map != null) {
            thumbnail.setImageBitmap(map);
        } else {
            thumbnail.setImageResource(DrawableIds.defaultResourceImage);
        }
    }

    public void bind(Resource resource) {
        // Unregistering first keeps a recycled holder from reacting to changes on a resource it no
        // longer shows.
        if (this.resource != null)
            this.resource.deleteObserver(this);
        this.resource = resource;
        resource.addObserver(this);
        title.setText(this.resource.getTitle());
        favoriteButton.setFavorite(resource.isFavourite());

        if(resource instanceof SfResource){
            if(((SfResource)resource).isMandatory()) {
                favoriteButton.setVisibility(View.GONE);
            } else {
                favoriteButton.setVisibility(View.VISIBLE);
            }
        }

        updateImage();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == favoriteButton.getId()) {
            // The spinner is shown only when the listener returns true, meaning it accepted the
            // request; the button stays disabled until setFavorite or clearSpinner is called.
            boolean result = listener.onFavoriteClick(resource);
            if (result) {
                favoriteButton.setSpinner();
            }
        } else if (v.getId() == actionButton.getId()) {
            listener.onAction(resource);
        } else if (v.getId() == thumbnail.getId() || v.getId() == title.getId()) {
            listener.onOpen(resource);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // This guards against notifications from a resource other than the one currently bound.
        if (o.equals(resource)) {
            handler.obtainMessage(1).sendToTarget();
        }
    }
}
