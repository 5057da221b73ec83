/*
 * Stand-in for the app's backend (its HTTP API): money. Packets and their purchase periods,
 * subscriptions, purchases and purchase offers, transactions, the balance, cards, pay forms,
 * store restores and checks, and promo keys. Nothing is paid here: a purchase or subscription
 * that the balance does not cover answers 402 and waits, a transaction stays unpaid until the
 * payment system (in tests, Backend.markTransactionPaid) completes it, and every promo key is
 * refused.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import backend.Api.Access;
import backend.Api.ApiException;
import backend.Api.Request;
import backend.Api.Route;

final class MoneyApi {
    private final Catalog catalog;
    private final Store store;
    private final Views views;

    MoneyApi(Catalog catalog, Store store, Views views) {
        this.catalog = catalog;
        this.store = store;
        this.views = views;
    }

    void routes(List<Route> r) {
        r.add(new Route("GET", "packets", Access.PUBLIC, this::packets));
        r.add(new Route("GET", "packets/{}", Access.PUBLIC, q -> views.packet(packet(q.argLong(0)), true)));
        r.add(new Route("GET", "packets/{}/purchaseperiods", Access.PUBLIC, this::periods));
        r.add(new Route("GET", "purchasepackets", Access.PUBLIC, this::purchasePackets));
        r.add(new Route("GET", "purchasepackets/{}", Access.PUBLIC, q -> views.purchasePacket(packet(q.argLong(0)), user(q))));
        r.add(new Route("GET", "users/self/subscriptions/current", Access.USER, this::currentSubscriptions));
        r.add(new Route("POST", "users/self/subscriptions", Access.USER, this::subscribe));
        r.add(new Route("PATCH", "users/self/subscriptions/{}", Access.USER, this::patchSubscription));
        r.add(new Route("DELETE", "users/self/subscriptions/{}", Access.USER, this::deleteSubscription));
        r.add(new Route("GET", "users/self/purchases", Access.USER, this::purchases));
        r.add(new Route("POST", "users/self/purchases", Access.USER, this::purchase));
        r.add(new Route("PATCH", "users/self/purchases/{}", Access.USER, this::patchPurchase));
        r.add(new Route("DELETE", "users/self/purchases/{}", Access.USER, this::deletePurchase));
        r.add(new Route("POST", "users/self/purchases_offer", Access.USER, this::offer));
        r.add(new Route("POST", "users/self/purchases_offer/transaction", Access.USER, this::offerTransaction));
        r.add(new Route("GET", "users/self/transactions/{}", Access.USER, this::transaction));
        r.add(new Route("GET", "users/self/balance", Access.USER, q -> Api.obj("balance", q.session.user.balance)));
        r.add(new Route("GET", "users/self/cards", Access.USER, q -> Api.arr(q.session.user.cards)));
        r.add(new Route("GET", "users/self/accounts/{}/payforms", Access.USER, this::payForms));
        r.add(new Route("POST", "users/self/accounts/{}/payforms/rebill", Access.USER, this::rebill));
        r.add(new Route("POST", "users/self/accounts/{}/payforms/short_url", Access.USER, this::topUp));
        r.add(new Route("POST", "users/self/accounts/{}/payforms/qrcode_make_transaction", Access.USER, this::topUp));
        r.add(new Route("POST", "users/self/accounts/{}/payforms/phone", Access.USER, this::topUp));
        r.add(new Route("POST", "users/self/accounts/{}/payforms/get_invoice_params", Access.USER, this::topUp));
        r.add(new Route("POST", "users/self/accounts/{}/payforms/linkedcard", Access.USER, this::linkedCard));
        r.add(new Route("GET", "users/self/accounts/{}/payforms/qrcode_image", Access.USER, this::qrImage));
        r.add(new Route("GET", "qrcode/{}", Access.NONE, this::qrByKey));
        r.add(new Route("POST", "billing/paysystem/googleplay/client", Access.USER, this::googleClient));
        r.add(new Route("GET", "billing/paysystem/googleplay/check", Access.USER, this::googleCheck));
        r.add(new Route("POST", "billing/paysystem/{}/restore", Access.USER, this::restore));
        r.add(new Route("GET", "billing/paysystem/{}/restore", Access.USER, this::restoreState));
        r.add(new Route("POST", "users/self/promokeys/check", Access.USER, this::promoCheck));
        r.add(new Route("POST", "users/self/promokeys", Access.USER, this::promoActivate));
        r.add(new Route("GET", "channels/{}/purchasepackets", Access.PUBLIC, q -> purchasePacketsFor(q, channelId(q), List.of())));
        r.add(new Route("GET", "channels/{}/purchasepacket_short", Access.PUBLIC, q -> idsShort(channelId(q), List.of())));
        r.add(new Route("GET", "channels/{}/quick_sales_packets", Access.PUBLIC, q -> quick(channelId(q), List.of())));
        r.add(new Route("GET", "contents/{}/purchases", Access.PUBLIC, q -> purchasePacketsFor(q, 0, contentLibraries(q))));
        r.add(new Route("GET", "contents/{}/purchasepacket_short", Access.PUBLIC, q -> idsShort(0, contentLibraries(q))));
        r.add(new Route("GET", "contents/{}/quick_sales_packets", Access.PUBLIC, q -> quick(0, contentLibraries(q))));
        r.add(new Route("GET", "libraries/{}/purchasepacket_short", Access.PUBLIC, q -> idsShort(0, List.of(q.argLong(0)))));
        r.add(new Route("GET", "libraries/{}/quick_sales_packets", Access.PUBLIC, q -> quick(0, List.of(q.argLong(0)))));
    }

    private static Store.User user(Request q) {
        return q.session == null ? null : q.session.user;
    }

    private Catalog.PacketDef packet(long id) throws ApiException {
        Catalog.PacketDef p = catalog.packets.get(id);
        if (p == null)
            throw Api.notFound("Packet " + id);
        return p;
    }

    private long channelId(Request q) throws ApiException {
        long id = q.argLong(0);
        if (!catalog.channels.containsKey(id))
            throw Api.notFound("Channel " + id);
        return id;
    }

    private List<Long> contentLibraries(Request q) throws ApiException {
        Catalog.ContentDef c = catalog.contents.get(q.argLong(0));
        if (c == null)
            throw Api.notFound("Content " + q.arg(0));
        long lib = q.paramLong("library_id", 0);
        List<Long> libraries = catalog.top(c).libraries;
        return lib != 0 && libraries.contains(lib) ? List.of(lib) : libraries;
    }

    // Packets.

    private Object packets(Request q) {
        JsonArray a = new JsonArray();
        for (Catalog.PacketDef p : catalog.packets.values())
            a.add(views.packet(p, true));
        return a;
    }

    private Object periods(Request q) throws ApiException {
        Catalog.PacketDef p = packet(q.argLong(0));
        JsonArray a = new JsonArray();
        for (Catalog.PeriodDef d : p.periods) {
            JsonArray types = new JsonArray();
            types.add(views.purchaseType(p, d));
            a.add(Api.obj("period", d.period, "description", d.description, "store_id", "packet_" + p.id + "_" + d.period,
                    "purchases_type", types));
        }
        return a;
    }

    private Object purchasePackets(Request q) {
        JsonArray a = new JsonArray();
        for (Catalog.PacketDef p : catalog.packets.values())
            if (!p.free)
                a.add(views.purchasePacket(p, user(q)));
        return a;
    }

    private Object purchasePacketsFor(Request q, long channelId, List<Long> libraries) {
        JsonArray a = new JsonArray();
        for (Catalog.PacketDef p : store.packetsFor(channelId, libraries))
            a.add(views.purchasePacket(p, user(q)));
        return a;
    }

    private Object idsShort(long channelId, List<Long> libraries) {
        JsonArray a = new JsonArray();
        for (Catalog.PacketDef p : store.packetsFor(channelId, libraries))
            a.add(Api.obj("id", p.id, "not_all_episodes_available", false));
        return a;
    }

    private Object quick(long channelId, List<Long> libraries) {
        return views.quickSales(store.packetsFor(channelId, libraries));
    }

    // Subscriptions.

    private Object currentSubscriptions(Request q) {
        JsonArray a = new JsonArray();
        long now = Api.now();
        for (Store.Subscription s : q.session.user.subscriptions)
            if ("active".equals(s.state) && s.endAt > now)
                a.add(views.subscription(s));
        return a;
    }

    private Store.Subscription activeSubscription(Store.User u, long packetId) {
        long now = Api.now();
        for (Store.Subscription s : u.subscriptions)
            if (s.packetId == packetId && "active".equals(s.state) && s.endAt > now)
                return s;
        return null;
    }

    private Object subscribe(Request q) throws ApiException {
        Store.User u = q.session.user;
        if (u.guest)
            throw new ApiException(403, "permission_denied", "Sign in to subscribe");
        List<Long> ids = new ArrayList<>();
        List<Boolean> renews = new ArrayList<>();
        JsonElement body = q.body;
        if (body != null && body.isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                ids.add((long) Api.dbl(o, "packet_id", 0));
                renews.add(Api.bool(o, "renew", true));
            }
        } else if (q.param("packet_id") != null) {
            ids.add(q.paramLong("packet_id", 0));
            renews.add(!Boolean.FALSE.equals(q.paramBool("renew")));
        }
        if (ids.isEmpty())
            throw Api.bad("invalid_format", "Name the packets to subscribe to");
        List<Catalog.PacketDef> wanted = new ArrayList<>();
        double total = 0;
        for (long id : ids) {
            Catalog.PacketDef p = packet(id);
            if (activeSubscription(u, id) == null) {
                wanted.add(p);
                total += p.free ? 0 : p.price;
            }
        }
        List<Store.Subscription> result = new ArrayList<>();
        if (total > u.balance) {
            // Not paid: each packet waits for its payment.
            for (Catalog.PacketDef p : wanted) {
                u.subscriptions.removeIf(s -> s.packetId == p.id && "pending".equals(s.state));
                Store.Subscription s = store.subscribe(u, p, 0, "paid", "pending", p.free ? 0 : p.price);
                s.renew = renews.get(ids.indexOf(p.id));
            }
            throw new ApiException(402, "Payment_required", "The balance does not cover the subscription",
                    (float) (total - u.balance));
        }
        for (Catalog.PacketDef p : wanted) {
            double price = p.free ? 0 : p.price;
            u.balance -= price;
            u.subscriptions.removeIf(s -> s.packetId == p.id && "pending".equals(s.state));
            Store.Subscription s = store.subscribe(u, p, Store.periodSeconds(p.period), p.free ? "free" : "paid", "active", price);
            s.renew = renews.get(ids.indexOf(p.id));
            result.add(s);
        }
        for (long id : ids) {
            Store.Subscription s = activeSubscription(u, id);
            if (s != null && !result.contains(s))
                result.add(s);
        }
        JsonArray a = new JsonArray();
        for (Store.Subscription s : result)
            a.add(views.subscription(s));
        return a;
    }

    private Store.Subscription ownSubscription(Request q) throws ApiException {
        long id = q.argLong(0);
        for (Store.Subscription s : q.session.user.subscriptions)
            if (s.id == id)
                return s;
        throw Api.notFound("Subscription " + id);
    }

    private Object patchSubscription(Request q) throws ApiException {
        Store.Subscription s = ownSubscription(q);
        Boolean renew = q.paramBool("renew");
        if (renew != null)
            s.renew = renew;
        return views.subscription(s);
    }

    private Object deleteSubscription(Request q) throws ApiException {
        Store.Subscription s = ownSubscription(q);
        Catalog.PacketDef p = catalog.packets.get(s.packetId);
        if (p != null && p.free)
            throw Api.bad("Not_cancelable", "The free packet can't be cancelled");
        if ("pending".equals(s.state)) {
            q.session.user.subscriptions.remove(s);
        } else {
            // Cancelling stops the renewal; the paid time is kept.
            s.renew = false;
        }
        return views.subscription(s);
    }

    // Purchases.

    private Object purchases(Request q) {
        JsonArray a = new JsonArray();
        Store.User u = q.session.user;
        List<Long> seen = new ArrayList<>();
        for (Store.UserPurchase p : u.purchases)
            if (!seen.contains(p.packetId) && catalog.packets.containsKey(p.packetId)) {
                seen.add(p.packetId);
                a.add(views.purchasePacket(catalog.packets.get(p.packetId), u));
            }
        return a;
    }

    private Store.UserPurchase pendingPurchase(Store.User u, long purchaseTypeId) {
        for (Store.UserPurchase p : u.purchases)
            if (p.purchaseTypeId == purchaseTypeId && "pending".equals(p.status))
                return p;
        Store.UserPurchase p = new Store.UserPurchase();
        p.id = store.nextId();
        p.purchaseTypeId = purchaseTypeId;
        p.packetId = purchaseTypeId / 100;
        p.status = "pending";
        u.purchases.add(p);
        return p;
    }

    private Catalog.PeriodDef purchaseType(Request q) throws ApiException {
        long id = q.paramLong("purchase_type_id", 0);
        Catalog.PeriodDef d = store.period(id);
        if (d == null)
            throw Api.notFound("Purchase type " + id);
        return d;
    }

    /** Pays a purchase from the balance, or answers 402 and leaves it waiting. */
    private Object purchase(Request q) throws ApiException {
        Store.User u = q.session.user;
        if (u.guest)
            throw new ApiException(403, "permission_denied", "Sign in to buy");
        Catalog.PeriodDef d = purchaseType(q);
        Store.UserPurchase p = pendingPurchase(u, d.purchaseTypeId);
        if (u.balance < d.amount)
            throw new ApiException(402, "Payment_required", "The balance does not cover the purchase", (float) (d.amount - u.balance));
        u.balance -= d.amount;
        p.status = "active";
        p.startAt = Api.now();
        p.endAt = p.startAt + Store.periodSeconds(d.period);
        return views.userPurchase(p);
    }

    private Store.UserPurchase ownPurchase(Request q) throws ApiException {
        long id = q.argLong(0);
        for (Store.UserPurchase p : q.session.user.purchases)
            if (p.id == id)
                return p;
        throw Api.notFound("Purchase " + id);
    }

    private Object patchPurchase(Request q) throws ApiException {
        Store.UserPurchase p = ownPurchase(q);
        if ("active".equals(q.param("status"))) {
            if ("cancelled".equals(p.status) && p.endAt > Api.now())
                p.status = "active";
            else if (!"active".equals(p.status))
                throw new ApiException(402, "Payment_required", "The purchase has to be paid", (float) amountOf(p));
        }
        return views.userPurchase(p);
    }

    private double amountOf(Store.UserPurchase p) {
        Catalog.PeriodDef d = store.period(p.purchaseTypeId);
        return d == null ? 0 : d.amount;
    }

    private Object deletePurchase(Request q) throws ApiException {
        Store.UserPurchase p = ownPurchase(q);
        p.status = "cancelled";
        return views.userPurchase(p);
    }

    // Offers and transactions.

    private JsonObject paySystem(Catalog.PeriodDef d, long offerId, String shortName, String title, String description) {
        return Api.obj(
                "purchase_type_id", String.valueOf(d.purchaseTypeId),
                "title", title,
                "description", description,
                "name", shortName,
                "payform_shortname", shortName,
                "how_to_use", description,
                "how_to_use_packet", description,
                "is_saved_card", false,
                "button_text", "Pay",
                "data", Api.obj("offer_id", offerId, "purchase_type_id", String.valueOf(d.purchaseTypeId),
                        "payform_shortname", shortName, "is_trial", false, "paysystem_name", shortName, "paysystem_version", "1"));
    }

    private Object offer(Request q) throws ApiException {
        Store.User u = q.session.user;
        Catalog.PeriodDef d = purchaseType(q);
        Catalog.PacketDef p = catalog.packets.get(d.purchaseTypeId / 100);
        long offerId = store.nextId();
        JsonArray purchases = new JsonArray();
        boolean enough = u.balance >= d.amount;
        purchases.add(Api.obj(
                "id", d.purchaseTypeId,
                "is_have_trial", false,
                "period", Views.periodHuman(d.period),
                "next_payment", Api.obj("amount", d.amount, "next_pay_at", Api.iso(Api.now() + Store.periodSeconds(d.period))),
                "title", p.name,
                "description", p.description,
                "short", d.description,
                "amount", d.amount,
                "is_have_money_on_balance", enough,
                "paymant_from_balance_message", enough ? "The price will be taken from the balance" : "The balance is not enough",
                "ptype", "subscription"));
        JsonArray systems = new JsonArray();
        systems.add(paySystem(d, offerId, "balance", "From the balance", "Pay from the account balance"));
        systems.add(paySystem(d, offerId, "qrcode", "QR code", "Scan the code with a banking app"));
        systems.add(paySystem(d, offerId, "short_url", "Link", "Open the link on a phone"));
        return Api.obj("offer_id", offerId, "purchases", purchases, "paysystems", systems, "offer_status", "active");
    }

    private Object offerTransaction(Request q) throws ApiException {
        Store.User u = q.session.user;
        if (u.guest)
            throw new ApiException(403, "permission_denied", "Sign in to buy");
        Catalog.PeriodDef d = purchaseType(q);
        String system = q.param("payform_shortname") == null ? "short_url" : q.param("payform_shortname");
        Store.UserPurchase p = pendingPurchase(u, d.purchaseTypeId);
        Store.Transaction t = store.newTransaction(u, d.amount, system, "Purchase " + d.purchaseTypeId);
        t.purchaseTypeId = d.purchaseTypeId;
        if ("balance".equals(system)) {
            if (u.balance < d.amount) {
                store.transactions.remove(t.id);
                throw new ApiException(402, "Payment_required", "The balance does not cover the purchase", (float) (d.amount - u.balance));
            }
            // Paid from the balance: nothing new comes in.
            u.balance -= d.amount;
            t.amount = 0;
            t.status = "complete";
            p.status = "active";
            p.startAt = Api.now();
            p.endAt = p.startAt + Store.periodSeconds(d.period);
        }
        JsonObject o = views.transaction(t);
        o.add("transaction", views.transaction(t));
        return o;
    }

    private Object transaction(Request q) throws ApiException {
        Store.Transaction t = store.transactions.get(q.arg(0));
        if (t == null || t.userId != q.session.user.id)
            throw Api.notFound("Transaction " + q.arg(0));
        return views.transaction(t);
    }

    // Pay forms.

    private void ownAccount(Request q) throws ApiException {
        if (!q.session.user.accountId.equals(q.arg(0)))
            throw Api.notFound("Account " + q.arg(0));
        if (q.session.user.guest)
            throw new ApiException(403, "permission_denied", "Sign in to pay");
    }

    private JsonObject payForm(String id, String title, String description, String shortName, String system) {
        JsonArray forms = new JsonArray();
        forms.add(Api.obj("shortname", shortName, "params", Api.obj("paysystem_shortname", system)));
        return Api.obj("id", id, "title", title, "description", description, "button_text", "Pay", "how_to_use", description,
                "how_to_use_packet", description, "is_active", true, "background_image", catalog.image("payform", id, null),
                "payforms", forms);
    }

    /**
     * The account's pay forms in the format the client names (version): version 1 clients pay
     * through the card page only; later versions also get the QR code and phone forms.
     */
    private Object payForms(Request q) throws ApiException {
        ownAccount(q);
        JsonArray a = new JsonArray();
        a.add(payForm("card", "Bank card", "Pay by card on the payment page", "short_url", "demo_card"));
        if ("1".equals(q.param("version")))
            return a;
        a.add(payForm("qrcode", "QR code", "Scan the code with a banking app", "qrcode", "demo_qr"));
        a.add(payForm("phone", "Mobile phone", "Pay from the phone account", "phone", "demo_phone"));
        return a;
    }

    private JsonObject payInfo(Store.Transaction t) {
        Store.User u = store.users.get(t.userId);
        String full = catalog.base + "static/pay.html?transaction_id=" + t.id;
        String url = "demo_qr".equals(t.paySystem) || "qrcode".equals(t.paySystem)
                ? catalog.base + "v2/users/self/accounts/" + u.accountId + "/payforms/qrcode_image?transaction_id=" + t.id
                : full;
        return Api.obj("url", url, "full_url", full, "invoice_id", t.invoiceId, "transaction_id", t.id,
                "transaction", views.transaction(t));
    }

    private Object topUp(Request q) throws ApiException {
        ownAccount(q);
        double amount = q.paramDouble("amount", 0);
        if (amount <= 0)
            throw Api.bad("invalid_format", "The amount must be above zero");
        String system = q.param("paysystem_shortname");
        if (system == null)
            system = q.path.get(q.path.size() - 1);
        Store.Transaction t = store.newTransaction(q.session.user, amount, system, "Balance top-up");
        return payInfo(t);
    }

    private Object rebill(Request q) throws ApiException {
        ownAccount(q);
        Store.User u = q.session.user;
        List<Long> ids = new ArrayList<>();
        if (q.body != null && q.body.isJsonArray())
            for (JsonElement e : q.body.getAsJsonArray())
                ids.add((long) Api.dbl(e.getAsJsonObject(), "packet_id", 0));
        else if (q.param("packet_id") != null)
            ids.add(q.paramLong("packet_id", 0));
        double total = 0;
        for (long id : ids)
            total += packet(id).price;
        if (total <= 0)
            throw Api.bad("invalid_format", "Name the packets to pay for");
        Store.Transaction t = store.newTransaction(u, Math.max(0, total - u.balance), "rebill", "Packets " + ids);
        t.packetIds.addAll(ids);
        return payInfo(t);
    }

    /** The picture a banking app would scan to pay the transaction. */
    private Object qrImage(Request q) throws ApiException {
        ownAccount(q);
        String id = q.require("transaction_id");
        Store.Transaction t = store.transactions.get(id);
        if (t == null || t.userId != q.session.user.id)
            throw Api.notFound("Transaction " + id);
        return new Api.Raw(200, "image/png", Media.code(catalog.base + "static/pay.html?transaction_id=" + t.id));
    }

    /** The same picture by the transaction's own key (the offer screens load it without a token). */
    private Object qrByKey(Request q) throws ApiException {
        String key = q.arg(0).endsWith(".png") ? q.arg(0).substring(0, q.arg(0).length() - 4) : q.arg(0);
        for (Store.Transaction t : store.transactions.values())
            if (key.equals(t.qrKey))
                return new Api.Raw(200, "image/png", Media.code(catalog.base + "static/pay.html?transaction_id=" + t.id));
        throw Api.notFound("QR code " + key);
    }

    private Object linkedCard(Request q) throws ApiException {
        ownAccount(q);
        String card = q.require("card_id");
        for (JsonObject c : q.session.user.cards)
            if (card.equals(Api.str(c, "id", "")))
                return payInfo(store.newTransaction(q.session.user, q.paramDouble("amount", 0), "linkedcard", "Card payment"));
        throw new ApiException(400, "Card_not_found", "The card is not linked to the account");
    }

    // Store restores.

    private Object googleClient(Request q) throws ApiException {
        Store.User u = q.session.user;
        Store.Transaction first = null;
        if (q.body != null && q.body.isJsonArray()) {
            for (JsonElement e : q.body.getAsJsonArray()) {
                store.storePurchases.add(e.getAsJsonObject());
                // The store's purchase can't be verified here: the transaction stays unpaid.
                Store.Transaction t = store.newTransaction(u, 0, "googleplay", "Google Play " + Api.str(e.getAsJsonObject(), "productId", ""));
                if (first == null)
                    first = t;
            }
        }
        if (first == null)
            throw Api.bad("invalid_format", "No purchases were sent");
        return views.transaction(first);
    }

    /**
     * Before a Google Play purchase: the token of the user's Google Play subscription in force,
     * which the new one replaces, or null for a first purchase. A store payment is complete only
     * once the payment system confirms it, so an unpaid user always gets null.
     */
    private Object googleCheck(Request q) throws ApiException {
        Catalog.PeriodDef d = purchaseType(q);
        String token = null;
        for (Store.Transaction t : store.transactions.values()) {
            if (t.userId != q.session.user.id || !"googleplay".equals(t.paySystem) || !"complete".equals(t.status))
                continue;
            for (JsonObject p : store.storePurchases)
                if (t.description.equals("Google Play " + Api.str(p, "productId", "")))
                    token = Api.str(p, "purchaseToken", null);
        }
        return Api.obj("purchase_type_id", String.valueOf(d.purchaseTypeId), "purchase_token", token);
    }

    private Object restore(Request q) {
        JsonArray a = new JsonArray();
        String system = q.arg(0);
        for (Store.Transaction t : store.transactions.values())
            if (t.userId == q.session.user.id && "complete".equals(t.status) && system.equals(t.paySystem))
                a.add(views.transaction(t));
        return a;
    }

    private Object restoreState(Request q) {
        boolean paid = false;
        for (Store.Transaction t : store.transactions.values())
            if (t.userId == q.session.user.id && "complete".equals(t.status) && q.arg(0).equals(t.paySystem))
                paid = true;
        boolean subscriptions = false;
        for (Store.Subscription s : q.session.user.subscriptions)
            subscriptions |= "paid".equals(s.type) && "active".equals(s.state);
        return Api.obj("result", paid, "is_have_subscriptions", subscriptions, "process", q.query("process"));
    }

    // Promo keys.

    private Object promoCheck(Request q) throws ApiException {
        q.require("key");
        if (q.session.user.guest)
            throw new ApiException(403, "Promo_key_for_guest_not_allowed", "Sign in to use a promo key");
        return Api.obj("check", false, "is_need_confirm", false, "confirmation_text", "The promo key is not valid");
    }

    private Object promoActivate(Request q) throws ApiException {
        String key = q.require("key");
        if (q.session.user.guest)
            throw new ApiException(403, "Promo_key_for_guest_not_allowed", "Sign in to use a promo key");
        throw new ApiException(400, "Promo_key_invalid", "The promo key " + key + " is not valid");
    }
}
