package app.elravia.elravia

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.util.Optional

/**
 * The host's equalizer. Robolectric's reports five bands but answers nothing for their level range
 * and centre frequencies, so every band would be held at 0 dB; a device's reports both. This one
 * answers ±15 dB and the usual five centres (60 Hz to 14 kHz).
 */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {

    private fun buffer(bytes: ByteArray) = ByteBuffer.wrap(bytes).asReadOnlyBuffer()

    /** Parameters as Equalizer asks for them (its ints and shorts in the platform's byte order). */
    private val answers: Map<ByteBuffer, ByteBuffer> = buildMap {
        put(buffer(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE)),
            buffer(AudioEffect.concatArrays(AudioEffect.shortToByteArray(-1500), AudioEffect.shortToByteArray(1500))))
        listOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000).forEachIndexed { band, milliHertz ->
            put(buffer(AudioEffect.concatArrays(AudioEffect.intToByteArray(Equalizer.PARAM_CENTER_FREQ),
                AudioEffect.intToByteArray(band))), buffer(AudioEffect.intToByteArray(milliHertz)))
        }
    }

    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> =
        Optional.ofNullable(answers[parameter]).or { super.getDefaultParameter(parameter) }
}
