package ro.gallario.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

// The count sheet's save: saveCount runs in scope, so the caller returns at once.
internal fun saveDrafts(
    scope: CoroutineScope,
    lock: Mutex,
    vm: Vm,
    id: String,
    drafts: SnapshotStateMap<Long, String>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    count: MutableState<StockCount?>,
    what: List<Pair<Long, String>>,
    then: () -> Unit,
) {
    scope.launch { saveCount(lock, what, then, vm, id, drafts, saving, count, error) }
}

// A count as the server sends it; qty and countedBy may be null.
internal fun parseCount(j: JSONObject) = StockCount(
    id = j.getString("id"),
    number = j.optInt("number"),
    zoneName = if (j.isNull("zoneName")) null else j.optString("zoneName"),
    status = j.optString("status"),
    startedAt = j.optLong("startedAt"),
    lines = j.optJSONArray("lines").list { l ->
        CountLine(
            l.getLong("itemId"), l.getString("name"), l.optString("unit"),
            if (l.isNull("qty")) null else l.optDouble("qty"),
            l.optLong("countedAt"), if (l.isNull("countedBy")) "" else l.optString("countedBy"),
        )
    },
)

// A typed quantity: ',' or '.' as the separator; empty or not a number gives null.
internal fun qtyOf(draft: String): Double? = draft.trim().replace(',', '.').toDoubleOrNull()

// 3.0 reads "3" and 2.5 reads "2,5", like money().
internal fun qtyText(qty: Double): String =
    BigDecimal.valueOf(qty).stripTrailingZeros().toPlainString().replace('.', ',')

// Hours and minutes of a timestamp, on the device's clock.
internal fun time(ms: Long): String = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(ms))

// The reason a call failed, as shown to the user.
@JvmName("whyOf") internal fun why(e: ApiException): String = e.message.orEmpty().ifEmpty { "Error ${e.code}" }

internal fun ApiException.why(): String = why(this)
