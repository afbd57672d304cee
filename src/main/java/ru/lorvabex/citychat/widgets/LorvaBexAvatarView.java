/*
 * Shows a chat user's avatar in a layout that holds an image and a progress indicator. setUser
 * stores the user and then picks a source. For Id -1 the avatar URL is always fetched with
 * Picasso. Otherwise it looks for a file named after the URL's last path segment in the external
 * cache directory, or the internal one when external storage is unavailable. A file that is found
 * is decoded directly, and a missing one is downloaded.
 */
package ru.lorvabex.citychat.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citychat.data.LorvaBexChatUser;

public class LorvaBexAvatarView extends FrameLayout {
    private LorvaBexChatUser   m_User;
    private ImageView imageView;
    private ProgressBar processIndicator;

    private static final Lock DownloadLock = new ReentrantLock();

    public LorvaBexAvatarView(Context context) {
        super(context);
        _init(context);
    }

    public LorvaBexAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init(context);
    }

    public LorvaBexAvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init(context);
    }

    /**
     * Every constructor calls this, so both child views are set before setUser runs. Inflating
     * with attachToRoot true makes the layout's views children of this frame, which is why
     * findViewById finds them here.
     */
    private void _init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_chat_avatar, this, true);

        imageView = (ImageView) findViewById(R.id.imageViewAvatar);
        processIndicator = (ProgressBar) findViewById(R.id.progressBarProcess);
    }

    /**
     * Picasso shows the placeholder until the load ends. Both callbacks hide the indicator, so it
     * stops after a failed download as well as a successful one.
     */
    private void _downloadImage(String url) {
        processIndicator.setVisibility(VISIBLE);
        Picasso.with(getContext())
                .load(url)
                .placeholder(R.drawable.img_empty_avatar)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        processIndicator.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onError() {
                        processIndicator.setVisibility(INVISIBLE);
                    }
                });
    }

    public void setUser(final LorvaBexChatUser user) {
        m_User = user;

        // A null user is stored, but the image currently shown is left as it is.
        if (m_User == null)
            return;

        if (user.Id == -1) {
            _downloadImage(m_User.avatarURL);
            return;
        }

        File cacheDir = getContext().getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = getContext().getCacheDir();
        }

        // Takes the text after the last '/', so "a/b/42.png" gives "42.png". A URL with no slash
        // gives the whole string, because lastIndexOf returns -1 and the substring starts at 0.
        final String fileName = user.avatarURL.substring(user.avatarURL.lastIndexOf('/') + 1, user.avatarURL.length());
        File cacheFile = new File(cacheDir, fileName);
        // A cached file is decoded directly; a download still pending for the previous user is
        // cancelled so that it does not replace this image.
        if (cacheFile.exists()) {
            Picasso.with(getContext()).cancelRequest(imageView);
            Bitmap image = BitmapFactory.decodeFile(cacheFile.getPath());
            // No download runs on this path, but one started for an earlier user may have shown
            // the indicator.
            processIndicator.setVisibility(INVISIBLE);
            imageView.setImageBitmap(image);
        } else {
            _downloadImage(m_User.avatarURL);
        }
    }

    public LorvaBexChatUser getUser() {
        return m_User;
    }
}
