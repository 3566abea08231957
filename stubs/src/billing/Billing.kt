// Stand-ins for Play Billing: its telemetry sink, its listener marker and a queried product.
package billing

import app.tooltip.TooltipHandler
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.internal.play_billing.zzlk
import transport.TransportRuntimeHolder

interface BillingListener

// Sends billing log events through its transport; sends nothing once its setup failed.
class BillingEventTransport {
    @JvmField
    var transport: Any? = null
    @JvmField
    var disabled = false

    fun send(event: zzlk) {
        if (disabled) {
            zze.zzm("BillingLogger", "Skipping logging since initialization failed.", null)
            return
        }
        (transport as TransportRuntimeHolder.Transport).send(event)
    }
}

class ProductSpec(handler: TooltipHandler) {
    @JvmField
    val productId = handler.primary as String
    @JvmField
    val productType = handler.secondary as String
}
