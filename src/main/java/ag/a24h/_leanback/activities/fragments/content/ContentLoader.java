/*
 * Drives the loading of one content item's detail screen. load binds a ContentFragment and, when
 * it holds a content item, registers error handling, queues the fetch tasks on a fresh DataLoader
 * and starts it. The queued tasks fetch similar items (only when the fragment asks for more and
 * the similar resource flag is on), then metadata, then the full item; when the full item has
 * seasons, an episode fetch is added while loading is under way. Each task shows the main loader
 * before its request, hides it in its callbacks and reports to the DataLoader through
 * dataLoader.onLoad or onError. On completion the fragment is switched to its shown state, and
 * cancel stops the DataLoader.
 */
package ag.a24h._leanback.activities.fragments.content;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.ContentFragment;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class ContentLoader {
    private static final String TAG = ContentLoader.class.getSimpleName();
    /**
     * Item being shown; the content task replaces it with the fully loaded item, so tasks that run
     * later, such as the episode fetch, read the fresh copy.
     */
    private Content content;
    private ContentFragment contentFragment;
    /**
     * Created anew on every load call and null until then, which is why cancel checks it.
     */
    private DataLoader commonLoader;

    /**
     * Returns a new loader on each call, not a shared instance, so the caller must keep the
     * reference to cancel it later.
     */
    static public ContentLoader  getInstance() {
        return new ContentLoader();
    }

    /**
     * When the fragment has no content, only the DataLoader is created. Otherwise the order
     * matters: the page metric needs the content id, error handlers are set before any task runs,
     * and start begins only after all initial tasks are queued.
     */
    public void load(ContentFragment activity) {
        contentFragment = activity;
        commonLoader = new DataLoader();
        if( contentFragment.getContent() != null) {
            content = contentFragment.getContent();
            Metrics.page(contentFragment.metrics(), content.getId());
            initError();
            initTask();
            start();
        }

    }

    /**
     * The error action builds a retry dialog and returns it to the DataLoader; cancelling, from
     * either the loader or the dialog, sends the fragment the coll_back action.
     */
    protected void initError() {
        commonLoader.setErrorCancel(() -> contentFragment.action("coll_back", 0));
        commonLoader.setErrorAction(() -> {
            // The page active before the dialog opens is captured so it can be restored when the
            // dialog closes.
            String currentPage = Metrics.getCurrentPage();
            Metrics.page("content_error_confirm", content.getId());
            ConfirmDialog dlg = BaseDialog.confirmError("",
                    WinTools.getContext().getString(R.string.error_content_title),
                    WinTools.getString(R.string.error_content_repeat),
                    WinTools.getString(R.string.error_connection_exit),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            // Accept retries loading; the event is logged only if the metrics page
                            // is still the dialog's page.
                            if( Metrics.getCurrentPage().equals("content_error_confirm")) {
                                Metrics.event("content_error_cancel");
                            }
                            commonLoader.setBaseDialog(null);
                            Metrics.back(currentPage);
                            // Reruns each queued failed task and then empties the list, so those
                            // tasks are not rerun on a later accept.
                            for (Runnable run : commonLoader.getRestartErrors())
                                run.run();
                            commonLoader.getRestartErrors().clear();
                        }

                        @Override
                        public void onCancel() {
                            // Restores the earlier page only if no other page took over while the
                            // dialog was open, then falls through to the shared cancel handler.
                            if( Metrics.getCurrentPage().equals("content_error_confirm")) {
                                Metrics.pageIndex(currentPage);
                            }
                            commonLoader.getErrorCancel().run();
                        }
                    });
            dlg.show();
            return dlg;
        });
    }

    /**
     * Tasks are added in this order: similar (conditional), metadata, full content. mMainView is
     * captured once, so every callback animates and updates the view that existed when the tasks
     * were queued.
     */
    protected void initTask() {
        final View mMainView = contentFragment.getMainView();

        if (contentFragment.getShowMore() && WinTools.getContext().getResources().getBoolean(R.bool.similar)) {
            commonLoader.Add( new DataLoader.DataTask() {
                protected void run() {
                    contentFragment.action("show_main_loader", 0);
                    dataClient = content.similar(new Content.Loader() {
                        @Override
                        public void onLoad(Content[] contents) {
                            Log.i(TAG, "similar: " + contents.length);
                            contentFragment.setSimilar(contents);
                            if (dataLoader != null)
                                dataLoader.onLoad();

                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            // A failed similar fetch is shown to the user but signalled as onLoad,
                            // so the DataLoader does not treat it as a loading error.
                            GlobalVar.GlobalVars().error(msg, 4L);
                            if (dataLoader != null)
                                dataLoader.onLoad();
                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                        }
                    });
                }
            }.setMessage(WinTools.getString(R.string.content_similar)));
        }

        commonLoader.Add( new DataLoader.DataTask() {
            protected void run() {
                contentFragment.action("show_main_loader", 0);
                dataClient = content.metadata(new Content.Metadata.Loader() {
                    @Override
                    public void onLoad(Content.Metadata data) {

                        contentFragment.setContentMetadata(data);

                        // Slides the main view back to its rest position and fades it in once
                        // metadata arrives.
                        mMainView.animate().translationX(0).alpha(1).setDuration(500).start();
                        if (dataLoader != null)
                            dataLoader.onLoad();

                        GlobalVar.GlobalVars().action("hide_main_loader", 0);

                    }

                    @Override
                    public void onError(int code, Message msg) {
                        // After cancellation only the loader is hidden. Otherwise a null message
                        // is replaced by a generic one and shown before being passed on.
                        if (!isCancel) {
                            if (msg == null) {
                                msg = new Message(new Message.Error("metadata error"));
                                GlobalVar.GlobalVars().error(msg, 4L);
                            }
                            if (dataLoader != null)
                                dataLoader.onError(code, msg);
                        }
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }
                });
            }
        }.setMessage(WinTools.getString(R.string.content_metadata)));


        commonLoader.Add( new DataLoader.DataTask() {
            protected void run() {
                contentFragment.action("show_main_loader", 0);
                dataClient = content.load(new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content data) {
                        contentFragment.setContent(data);

                        GlobalVar.GlobalVars().action("hide_main_loader", 0);

                        // library_id is carried over from the earlier item before the field is
                        // replaced, so the new item and its episodes keep it.
                        data.library_id = content.library_id;
                        content = data;

                        // Only items with child seasons get the episode task; it is added through
                        // addRuntime because this runs inside a task callback while loading is
                        // under way.
                        if (content.contents != null && content.contents.length > 0) {
                            contentFragment.setSeasons(content.contents);
                            commonLoader.addRuntime(new DataLoader.DataTask() {
                                @Override
                                protected void run() {
                                    contentFragment.action("show_main_loader", 0);
                                    dataClient = content.loadEpisodes(new Content.LoaderEpisodesContents() {
                                        @Override
                                        public void onLoad(Content[] contents) {
                                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                            // Each episode gets the parent's library_id and a
                                            // parent link. On cancel the loop stops early, but the
                                            // partly updated array is still handed to the
                                            // fragment.
                                            for (Content c : contents) {
                                                if (isCancel) break;
                                                c.library_id = content.library_id;
                                                c.setParent(content);
                                            }
                                            contentFragment.setEpisodes(contents);

                                            if (dataLoader != null)
                                                dataLoader.onLoad();

                                        }

                                        @Override
                                        public void onError(int code, Message msg) {
                                            GlobalVar.GlobalVars().action("hide_main_loader", 0);

                                            if (dataLoader != null)
                                                dataLoader.onError(code, msg);
                                        }
                                    });
                                }
                            }.setMessage(WinTools.getString(R.string.content_episode)));
                        }

                        // Hides the description inside content_view before showContent fills that
                        // container.
                        mMainView.findViewById(R.id.content_view).findViewById(R.id.description).setVisibility(View.GONE);

                        content.showContent((LinearLayout) mMainView.findViewById(R.id.content_view), null);

                        dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);

                        if (dataLoader != null)
                            dataLoader.onError(code, msg);

                    }
                });
            }
        }.setMessage(WinTools.getString(R.string.content)));

    }

    /**
     * The completion handler does nothing after a cancel or once the fragment is detached from its
     * activity; otherwise state 1 and show reveal the loaded screen.
     */
    protected void start() {
        commonLoader.start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                if (commonLoader.isCancel()) {
                    return;
                }
                if( contentFragment.getActivity() != null) {
                    ButtonsScrollList buttons = contentFragment.getButtonsList();
                    contentFragment.setState(1);
                    contentFragment.show();
                    if (contentFragment.getShowSeason()) {
                        DataObjectAdapter d = (DataObjectAdapter) (buttons.getAdapter());
                        d.getPosition(IconMenu.MenuType.seasons.index());
                    }
                 }
            }

            @Override
            public void onInfo(String message) {
                Log.i(TAG, "loadMessage: " + message);
            }

            @Override
            public void onError(int code, Message msg) {
                // Errors that reach the end of the chain are shown only if loading was not
                // cancelled.
                if (!commonLoader.isCancel()) {
                    GlobalVar.GlobalVars().error(msg, 4L);
                }
            }
        });
    }

    /**
     * Does nothing when load was never called.
     */
    public void cancel() {
        if( commonLoader != null) {
            commonLoader.cancel();
        }
    }

}
