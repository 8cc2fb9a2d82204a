/*
 * Converts UTC epoch seconds, boxed as Integer or Long, into an OffsetDateTime. The public
 * overloads return null for null, widen the value through toLong and anchor it at UTC before
 * shifting it to the target offset.
 */
package jp.co.rendario.signature.remote;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * OffsetDateTimeを生成するUtilityクラス。
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class OffsetDateTimeUtils {

    /**
     * システムのデフォルトOffsetをもつUTCエポック秒から生成する。
     * @param epochObject UTCエポック秒（{@code Integer}または{@code Long}）
     * @return エポック秒に相当する{@link OffsetDateTime}
     */
    public static OffsetDateTime ofEpochSecond(Object epochObject) {
        // The offset is the default zone's offset now, not at the epoch instant, so across a
        // daylight-saving change the result can carry a different offset from the one in force at
        // that instant.
        return ofEpochSecond(epochObject, OffsetDateTime.now().getOffset());
    }

    /**
     * 指定されたOffsetをもつUTCエポック秒から生成する。
     * @param epochObject UTCエポック秒（{@code Integer}または{@code Long}）
     * @param zoneOffset  OffsetZone
     * @return エポック秒に相当する{@link OffsetDateTime}
     */
    public static OffsetDateTime ofEpochSecond(Object epochObject, ZoneOffset zoneOffset) {
        if (epochObject == null) {
            return null;
        }
        return ofEpochSecond(toLong(epochObject).longValue(), zoneOffset);
    }

    private static OffsetDateTime ofEpochSecond(long epochValue, ZoneOffset zoneOffset) {
        // Example: 0 gives 1970-01-01T00:00Z, and with an offset of +09:00 it becomes
        // 1970-01-01T09:00+09:00, the same instant.
        OffsetDateTime utc = OffsetDateTime.of(LocalDateTime.ofEpochSecond(epochValue, 0, ZoneOffset.UTC), ZoneOffset.UTC);

        return utc.withOffsetSameInstant(zoneOffset);
    }
    /**
     * エポック時間から{@code Long}への型変換。
     * @param value エポック時間
     * @return 変換後の{@code Long}
     */
    private static Long toLong(Object value) {
        long valueLong;
        if (value instanceof Integer) {
            // intは2038年問題がある
            valueLong = ((Integer) value).longValue();
        } else if (value instanceof Long) {
            valueLong = (Long) value;
        } else {
            // Any other type, Short or String included, is rejected.
            throw new IllegalArgumentException("Illegal value is: " + value.toString());
        }
        return valueLong;
    }

}
