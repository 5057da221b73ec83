/*
 * Builds the channel tiles of a Leanback EPG row and binds each ChannelList item to one. Binding
 * fills in the name, the logo, an overlay icon looked up through Resources and the HD badge. It
 * also sets a long click that sends "channel_click_long" with the channel id through GlobalVar.
 * focus() shows the highlight frame only on the channel that matches ChannelList.getCurrent().
 * When channel_color is false, it also swaps between a plain logo and a focused logo. Bind calls
 * focus() right away, and the focus listener calls it again after 300 ms so the swap reads the
 * focus state once it has settled.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;

import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class ChannelsPresenter extends Presenter  {
    private final static String TAG = "ChannelsPresenter";
    /**
     * Shared by all instances; unbind clears it only when it points at this presenter.
     */
    protected static ChannelsPresenter current = null;
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.presenter_epg_channel,
                parent, false);
        return new ViewHolder(view);
    }

    /**
     * Recomputes the current-channel frame and, when channel_color is false, the logo pair for one
     * tile; delay is how long to wait before reading view.hasFocus().
     */
    private void focus(View view, ChannelList channel, int delay){

        final ImageView image = view.findViewById(R.id.image);
        final ImageView image_focus = view.findViewById(R.id.image_focus);
        final View pFrame = view.findViewById(R.id.bg);
        final ChannelList currentChannel = ChannelList.getCurrent();
        // Channels are matched by id, so a null current channel leaves every frame hidden.
        boolean isCurrent = currentChannel != null && channel.getId() == currentChannel.getId();
        pFrame.setVisibility( isCurrent ? View.VISIBLE : View.GONE);

        if( !view.getContext().getResources().getBoolean(R.bool.channel_color) ) {
            // The Handler uses the looper of the calling thread; even a delay of 0 posts the
            // toggle, so it runs after the current call returns.
            new Handler().postDelayed(() -> {
                boolean focused = view.hasFocus();
                image.setVisibility(focused ? View.GONE : View.VISIBLE);
                image_focus.setVisibility(focused ? View.VISIBLE : View.GONE);
            }, delay);
        }

    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        try{
            final View view = viewHolder.view;
            final ImageView pImage = view.findViewById(R.id.image);
            final ImageView image_focus = view.findViewById(R.id.image_focus);
            final TextView pName = view.findViewById(R.id.title);
            final ChannelList channel = (ChannelList) item;

            Log.i(TAG, "ChannelList: " + channel.getId());

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                FrameLayout frame = view.findViewById(R.id.imageBg);
                frame.setClipToOutline(true);
            }
            view.setOnLongClickListener( v -> {
                GlobalVar.GlobalVars().action("channel_click_long", channel.getId());
                return true;
            });

            final ImageView stat = view.findViewById(R.id.state);
            // A null result from Resources hides the overlay icon, so a recycled tile never keeps
            // another channel's icon.
            final ImageScale res = Resources.get(channel.overlay());
            if( res == null)
                stat.setVisibility(View.GONE);
            else {
                stat.setVisibility(View.VISIBLE);
                Picasso.get().load(res.getUrl(50, 50)).noFade().into(stat);
            }

            String txt = channel.name;
            // With the flag on, num 5 and name "News" give "5. News"; a num of 0 or below keeps
            // only the name.
            if( pName.getResources().getBoolean(R.bool.show_channel_number) && channel.num > 0 )
                txt = channel.num + ". " + channel.name;
            pName.setText(txt);

            // With channel_color on, only one logo is loaded; otherwise both logo views are loaded
            // and focus() picks which one is visible.
            if( pImage.getContext().getResources().getBoolean(R.bool.channel_color) )
                channel.image(pImage, 120, 68);
            else
                channel.imageFocus(pImage, image_focus, 120, 68);

            view.findViewById(R.id.hd).setVisibility(channel.isHd ? View.VISIBLE : View.GONE);

            focus(view, channel, 0);

            //Добавляем обработчик потери фокуса
            view.setOnFocusChangeListener((v, hasFocus) -> {
                focus(view, channel, 300);
            } );


        }catch ( IllegalStateException ex ) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // Hides the current-channel frame so a recycled tile does not show it for a different
        // channel before the next bind.
        viewHolder.view.findViewById(R.id.bg).setVisibility(View.GONE);
        if( current == this)
            current = null;
    }



}
