/*
 * Builds, once at class initialisation, a fixed table of rescue-dialog texts for six languages.
 * For each language code it creates nine key–text pairs and passes them to y_2.U, whose result is
 * held as a Map<String, String>. It then pairs each code with its map and passes those six pairs
 * to y_2.U again, storing that result in localizedMessages. Every language uses the same nine
 * message keys in the same slot order. The offer, refreshing and updated texts carry the literal
 * token @name; the others do not.
 */
package app.rescue;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import java.util.Map;

/**
 * Declared abstract and has no instance members, so it is never instantiated; all of its state is
 * the static field that the initializer below fills.
 */
public abstract class RescueMessages {
    // Rescue-dialog messages, keyed by language code and then by message name.
    public static final Map<String, Map<String, String>> localizedMessages;

    static {
        CollectionsKt.listOf(new String[]{"en", "ru", "fa", "zh", "ar", "vi"});
        CollectionsKt.listOf(new String[]{
                "rescueAdding", "rescueOffer", "rescueRefreshing", "rescueAdded",
                "rescueUpdated", "rescueFailed", "rescueProviderAnswer",
                "rescueTry", "rescueNotNow"
        });


        // One slot per language, and its length of 6 must equal the number of messages[...]
        // assignments at the end, since any slot left unassigned stays null when the array is
        // handed to y_2.U.
        Pair[] messages = new Pair[6];
        // Nine slots, one per message key. Adding a key means growing this array and every other
        // language's array to match; otherwise the extra store throws
        // ArrayIndexOutOfBoundsException, which surfaces as ExceptionInInitializerError.
        Pair[] enPairs = new Pair[9];
        Pair<String, String> add = new Pair<>("rescueAdding", "Hold on, I'll add the key for you through the Nimbus backup channel…");
        // The @name token stays in the text as a literal; nothing in this class replaces it.
        Pair<String, String> offer = new Pair<>("rescueOffer", "Can't update the key “@name”. Try through the backup channel?");
        Pair<String, String> refresh = new Pair<>("rescueRefreshing", "Updating “@name” through the Nimbus backup channel…");
        Pair<String, String> added = new Pair<>("rescueAdded", "Done! I added the key through the Nimbus backup channel.");
        Pair<String, String> updated = new Pair<>("rescueUpdated", "Done! “@name” was updated through the Nimbus backup channel.");
        Pair<String, String> failed = new Pair<>("rescueFailed", "The backup channel did not help either: the key server cannot be reached right now. Write to support — they will help.");
        Pair<String, String> provider = new Pair<>("rescueProviderAnswer", "Through the backup channel the key server answered, but did not give any data for it:");
        // The trailing underscore is needed because try is a reserved word in Java.
        Pair<String, String> try_ = new Pair<>("rescueTry", "Try");
        Pair<String, String> notNow = new Pair<>("rescueNotNow", "Not now");
        // The slot order here is adding, offer, refreshing, added, updated, failed, provider
        // answer, try, not now, and every language below repeats it.
        enPairs[0] = add;
        enPairs[1] = offer;
        enPairs[2] = refresh;
        enPairs[3] = added;
        enPairs[4] = updated;
        enPairs[5] = failed;
        enPairs[6] = provider;
        enPairs[7] = try_;
        enPairs[8] = notNow;
        // The English map comes first only by position in the source; nothing in this initializer
        // uses it as a fallback for the other languages.
        Map<String, String> en = MapsKt.mapOf(enPairs);


        // Same nine keys as English and only the texts differ; the Russian ones put «» around
        // @name instead of curly double quotes.
        Pair[] ruPairs = new Pair[9];
        Pair<String, String> addRu = new Pair<>("rescueAdding", "Подождите, я добавлю ключ за вас через резервный канал Nimbus…");
        Pair<String, String> offerRu = new Pair<>("rescueOffer", "Не получается обновить ключ «@name». Попробовать через резервный канал?");
        Pair<String, String> refreshRu = new Pair<>("rescueRefreshing", "Обновляю ключ «@name» через резервный канал Nimbus…");
        Pair<String, String> addedRu = new Pair<>("rescueAdded", "Готово! Я добавил ключ через резервный канал Nimbus.");
        Pair<String, String> updatedRu = new Pair<>("rescueUpdated", "Готово! Ключ «@name» обновлён через резервный канал Nimbus.");
        Pair<String, String> failedRu = new Pair<>("rescueFailed", "Через резервный канал тоже не получилось: сервер ключа сейчас недоступен. Напишите в поддержку — там помогут.");
        Pair<String, String> providerRu = new Pair<>("rescueProviderAnswer", "Через резервный канал сервер ключа ответил, но данные не выдал:");
        // Slot 0 is stored before the remaining pairs are created. This interleaving changes only
        // when references are stored, not which key lands in which slot, so the final order still
        // matches the English table.
        ruPairs[0] = addRu;
        Pair<String, String> tryRu = new Pair<>("rescueTry", "Попробовать");
        Pair<String, String> notNowRu = new Pair<>("rescueNotNow", "Не сейчас");
        ruPairs[1] = offerRu;
        ruPairs[2] = refreshRu;
        ruPairs[3] = addedRu;
        ruPairs[4] = updatedRu;
        ruPairs[5] = failedRu;
        ruPairs[6] = providerRu;
        ruPairs[7] = tryRu;
        ruPairs[8] = notNowRu;
        Map<String, String> ru = MapsKt.mapOf(ruPairs);


        Pair[] faPairs = new Pair[9];
        Pair<String, String> addFa = new Pair<>("rescueAdding", "کمی صبر کنید، کلید را از طریق کانال پشتیبان Nimbus برایتان اضافه می\u200cکنم…");
        Pair<String, String> offerFa = new Pair<>("rescueOffer", "به\u200cروزرسانی کلید «@name» انجام نمی\u200cشود. از طریق کانال پشتیبان امتحان کنم؟");
        Pair<String, String> refreshFa = new Pair<>("rescueRefreshing", "در حال به\u200cروزرسانی «@name» از طریق کانال پشتیبان Nimbus…");
        Pair<String, String> addedFa = new Pair<>("rescueAdded", "انجام شد! کلید را از طریق کانال پشتیبان Nimbus اضافه کردم.");
        Pair<String, String> updatedFa = new Pair<>("rescueUpdated", "انجام شد! «@name» از طریق کانال پشتیبان Nimbus به\u200cروزرسانی شد.");
        Pair<String, String> failedFa = new Pair<>("rescueFailed", "کانال پشتیبان هم کمکی نکرد: اکنون به سرور کلید دسترسی نیست. به پشتیبانی پیام دهید — کمک می\u200cکنند.");
        // As with Russian, storing slot 0 early leaves the key order unchanged.
        faPairs[0] = addFa;
        Pair<String, String> providerFa = new Pair<>("rescueProviderAnswer", "سرور کلید از طریق کانال پشتیبان پاسخ داد، اما اطلاعات آن را نداد:");
        Pair<String, String> tryFa = new Pair<>("rescueTry", "امتحان کن");
        Pair<String, String> notNowFa = new Pair<>("rescueNotNow", "الان نه");
        faPairs[1] = offerFa;
        faPairs[2] = refreshFa;
        faPairs[3] = addedFa;
        faPairs[4] = updatedFa;
        faPairs[5] = failedFa;
        faPairs[6] = providerFa;
        faPairs[7] = tryFa;
        faPairs[8] = notNowFa;
        Map<String, String> fa = MapsKt.mapOf(faPairs);


        // Chinese texts use full-width punctuation and put “” around @name.
        Pair[] zhPairs = new Pair[9];
        Pair<String, String> addZh = new Pair<>("rescueAdding", "请稍等，我会通过 Nimbus 备用通道帮你添加密钥…");
        Pair<String, String> offerZh = new Pair<>("rescueOffer", "无法更新密钥“@name”。要通过备用通道试试吗？");
        Pair<String, String> refreshZh = new Pair<>("rescueRefreshing", "正在通过 Nimbus 备用通道更新“@name”…");
        Pair<String, String> addedZh = new Pair<>("rescueAdded", "完成！我已通过 Nimbus 备用通道添加了密钥。");
        Pair<String, String> updatedZh = new Pair<>("rescueUpdated", "完成！“@name”已通过 Nimbus 备用通道更新。");
        Pair<String, String> failedZh = new Pair<>("rescueFailed", "备用通道也没能成功：目前无法连接到密钥服务器。请联系客服，他们会帮助你。");
        // Storing slot 0 early again leaves the key order intact.
        zhPairs[0] = addZh;
        Pair<String, String> providerZh = new Pair<>("rescueProviderAnswer", "密钥服务器通过备用通道作出了回应，但没有返回密钥数据：");
        Pair<String, String> tryZh = new Pair<>("rescueTry", "试试");
        Pair<String, String> notNowZh = new Pair<>("rescueNotNow", "暂不");
        zhPairs[1] = offerZh;
        zhPairs[2] = refreshZh;
        zhPairs[3] = addedZh;
        zhPairs[4] = updatedZh;
        zhPairs[5] = failedZh;
        zhPairs[6] = providerZh;
        zhPairs[7] = tryZh;
        zhPairs[8] = notNowZh;
        Map<String, String> zh = MapsKt.mapOf(zhPairs);


        // Arabic, like Persian, is written right to left, while @name and the Latin words embedded
        // in these strings are left-to-right runs inside it.
        Pair[] arPairs = new Pair[9];
        Pair<String, String> addAr = new Pair<>("rescueAdding", "انتظر قليلاً، سأضيف المفتاح نيابةً عنك عبر القناة الاحتياطية لـ Nimbus…");
        Pair<String, String> offerAr = new Pair<>("rescueOffer", "تعذّر تحديث المفتاح «@name». هل أحاول عبر القناة الاحتياطية؟");
        Pair<String, String> refreshAr = new Pair<>("rescueRefreshing", "جارٍ تحديث «@name» عبر القناة الاحتياطية لـ Nimbus…");
        Pair<String, String> addedAr = new Pair<>("rescueAdded", "تم! أضفت المفتاح عبر القناة الاحتياطية لـ Nimbus.");
        Pair<String, String> updatedAr = new Pair<>("rescueUpdated", "تم! جرى تحديث «@name» عبر القناة الاحتياطية لـ Nimbus.");
        Pair<String, String> failedAr = new Pair<>("rescueFailed", "لم تنجح القناة الاحتياطية أيضاً: لا يمكن الوصول إلى خادم المفتاح الآن. راسل الدعم — سيساعدونك.");
        // Slots 0 and 1 are filled while the later pairs are still being created, and slot order
        // still matches English.
        arPairs[0] = addAr;
        Pair<String, String> providerAr = new Pair<>("rescueProviderAnswer", "أجاب خادم المفتاح عبر القناة الاحتياطية، لكنه لم يقدّم بياناته:");
        arPairs[1] = offerAr;
        Pair<String, String> tryAr = new Pair<>("rescueTry", "حاول");
        Pair<String, String> notNowAr = new Pair<>("rescueNotNow", "ليس الآن");
        arPairs[2] = refreshAr;
        arPairs[3] = addedAr;
        arPairs[4] = updatedAr;
        arPairs[5] = failedAr;
        arPairs[6] = providerAr;
        arPairs[7] = tryAr;
        arPairs[8] = notNowAr;
        Map<String, String> ar = MapsKt.mapOf(arPairs);


        // The Vietnamese texts keep the same @name placement as English, inside curly double
        // quotes.
        Pair[] viPairs = new Pair[9];
        Pair<String, String> addVi = new Pair<>("rescueAdding", "Chờ chút nhé, mình sẽ thêm khóa giúp bạn qua kênh dự phòng Nimbus…");
        Pair<String, String> offerVi = new Pair<>("rescueOffer", "Không cập nhật được khóa “@name”. Thử qua kênh dự phòng nhé?");
        Pair<String, String> refreshVi = new Pair<>("rescueRefreshing", "Đang cập nhật “@name” qua kênh dự phòng Nimbus…");
        Pair<String, String> addedVi = new Pair<>("rescueAdded", "Xong! Mình đã thêm khóa qua kênh dự phòng Nimbus.");
        Pair<String, String> updatedVi = new Pair<>("rescueUpdated", "Xong! “@name” đã được cập nhật qua kênh dự phòng Nimbus.");
        Pair<String, String> failedVi = new Pair<>("rescueFailed", "Kênh dự phòng cũng không giúp được: hiện không thể kết nối tới máy chủ khóa. Hãy nhắn cho bộ phận hỗ trợ — họ sẽ giúp bạn.");
        // Interleaved stores again keep the same key-to-slot order.
        viPairs[0] = addVi;
        Pair<String, String> providerVi = new Pair<>("rescueProviderAnswer", "Máy chủ khóa đã phản hồi qua kênh dự phòng nhưng không trả về dữ liệu:");
        viPairs[1] = offerVi;
        Pair<String, String> tryVi = new Pair<>("rescueTry", "Thử");
        Pair<String, String> notNowVi = new Pair<>("rescueNotNow", "Để sau");
        viPairs[2] = refreshVi;
        viPairs[3] = addedVi;
        viPairs[4] = updatedVi;
        viPairs[5] = failedVi;
        viPairs[6] = providerVi;
        viPairs[7] = tryVi;
        viPairs[8] = notNowVi;
        Map<String, String> vi = MapsKt.mapOf(viPairs);

        // Each code is paired with the map built for it. The codes and their order repeat the
        // six-element string array passed to o_2.P at the start of this block.
        messages[0] = new Pair("en", en);
        messages[1] = new Pair("ru", ru);
        messages[2] = new Pair("fa", fa);
        messages[3] = new Pair("zh", zh);
        messages[4] = new Pair("ar", ar);
        messages[5] = new Pair("vi", vi);

        // Assigned once, as the last step. Because it is static final, an exception thrown earlier
        // in this block leaves the class unusable: the first use gets ExceptionInInitializerError
        // and later uses get NoClassDefFoundError.
        localizedMessages = MapsKt.mapOf(messages);
    }
}
