/*
 * Keeps named registries of gift tasks, each pairing a promo key with a condition, and grants the
 * first task whose condition holds. check reloads the user, then checkTask scans the tasks in
 * insertion order; the first match has its key activated upper-cased through PromoKeys, and on
 * success showGift reports the current entitlement. That is the paid purchase with the latest end
 * date when the provider has purchases, otherwise the last base-packet subscription. Every path
 * ends in exactly one onCheck call; failures report false with a null object, and the task is null
 * only when the user load failed or no task matched.
 */
package ag.a24h.Managers;

import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class GiftManager extends Manager
{
    protected static final String TAG=GiftManager.class.getSimpleName();

    /**
     * One gift: a display name, a promo key, the condition that decides eligibility, plus a
     * resource id and a show flag that are returned as given.
     */
    public static class GiftTask
    {
        protected String name,key;
        private final int res;
        private final boolean show;
        protected GiftExist check;

        public boolean isShow() {
            return show;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }



        public int getRes() {
            return res;
        }

        public GiftTask(String name, String key, GiftExist check,int res, boolean show) {
            this.name=name;
            this.key=key;
            this.check=check;
            this.res=res;
            this.show=show;
        }
    }

    /**
     * Result callback: show true means the key was activated; the object may still be null then,
     * when no purchase or base subscription qualified.
     */
    public interface GiftCheckTask
    {
        public void onCheck(boolean show, DataObject object, GiftTask task);
    }

    /**
     * The condition is evaluated again on every scan, by both exist and checkTask.
     */
    public interface GiftExist
    {
        public boolean exist();
    }

    /**
     * Scanned in insertion order, so earlier tasks take priority; duplicates are kept.
     */
    protected ArrayList<GiftTask> tasks=new ArrayList<>();

    public GiftManager()
    {
    }

    public void add(GiftTask t)
    {
        tasks.add(t);
    }

    /**
     * One manager per key, created on first request; the shown code never removes entries.
     */
    private static final HashMap<String,GiftManager> giftManagers=new HashMap<>();

    /**
     * Returns the same instance for equal keys; HashMap also accepts a null key, which gets its
     * own manager.
     */
    public static GiftManager getInstance(String key)
    {
        if(giftManagers.get(key)==null)
            giftManagers.put(key, new GiftManager());
        return giftManagers.get(key);
    }

    public void check(GiftCheckTask c)
    {
        // The loaded user is not used directly; a successful load only allows the task scan to
        // run, while a failure reports false with no task.
        Users.self(new Users.UserLoad() {
            @Override
            public void onLoad(Users user)
            {
               checkTask(c);
            }

            @Override
            public void onError(int cod, Message message) {
                c.onCheck(false,null, null);
            }
        });
    }

    /**
     * Same scan as checkTask but activates nothing; logs the first matching name and stops there.
     */
    public boolean exist()
    {
        GiftTask  t;
        for (GiftTask t1 : tasks)
        {
            t=t1;
            if(t.check.exist())
            {
                Log.i(TAG,"giftTask: "+t.name);
                return true;
            }
        }
        return false;
    }

    private void checkTask(GiftCheckTask c)
    {
        GiftTask t;
        // find stays true only when no condition held, so the callback fires here in that case and
        // through getGift otherwise.
        boolean find=true;
        for (GiftTask t1 : tasks)
        {
            t = t1;
            if(t.check.exist())
            {
                getGift(t, c);
                find=false;
                break;
            }
        }
        if(find)
            c.onCheck(false, null, null);
    }

    protected void showGift(GiftTask task,GiftCheckTask c)
    {
        Log.i(TAG,"showGift: "+Users.Provider.isHavePurchases());
        // Providers with purchases take the purchase branch; all others inspect the subscription
        // list.
        if(Users.Provider.isHavePurchases())
        {
            Purchase.load(new Purchase.Loader() {
                @Override
                public void onLoad(Purchase[] purchases) {
                    Purchase lastSubscription =null;
                    // Example: paid purchases ending at 10 and 20 plus an unpaid one ending at 30
                    // yield the one ending at 20; entries without a subscription or end date are
                    // skipped, and on equal end dates the earlier one in the array is kept.
                    for(Purchase i:purchases)
                    {
                        if(i.getSubscription()==null )
                            continue;

                        if(i.isPayed() && i.getSubscription().endAt!=null)
                        {
                            if(lastSubscription==null || lastSubscription.getSubscription().endAt.getTime()<i.getSubscription().endAt.getTime()) {
                                Log.i(TAG,"gift find: "+i.name);
                                lastSubscription = i;
                            }
                        }
                    }
                    Log.i(TAG,"gift find: "+lastSubscription);
                    c.onCheck(true, lastSubscription, task);
                }

                @Override
                public void onError(int i, Message message) {
                    // Shows the error message globally, then reports failure together with the
                    // task.
                    GlobalVar.GlobalVars().error(message,2L);
                    c.onCheck(false, null, task);
                }
            });
        }
        else
        Users.subscriptions(true,new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscription) {
                Subscription base=null;
                // The last base-packet subscription in array order wins; null when none is marked
                // base.
                for (Subscription i:subscription)
                    if(i.packet!=null && i.packet.base)
                        base=i;
                c.onCheck(true,base,task);
            }

            @Override
            public void onError(int cod, Message message) {
                GlobalVar.GlobalVars().error(message,2L);
                c.onCheck(false,null, task);
            }
        });
    }

    protected void getGift(GiftTask task, GiftCheckTask c)
    {
        // The key is upper-cased before activation; the activation result is not inspected, only
        // success versus error.
        PromoKeys.active(task.getKey().toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysResult result) {
                showGift(task,c);
            }

            @Override
            public void onError(int cod, Message message) {
                c.onCheck(false, null, task);
            }
        });
    }

}
