package com.alnedor.cebelcamobi.export;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Checks stored payment amounts and converts them to whole cents. */
public final class VodStoredMoney {
    private static final BigDecimal MAX_NOISE = new BigDecimal("0.0000001");

    private VodStoredMoney() {
    }

    /** Additional precision is tolerated as floating-point representation only. */
    public static BigDecimal payment(BigDecimal value) {
        if (value == null) throw new IllegalArgumentException("Manjka znesek plačila.");
        BigDecimal cents = value.setScale(2, RoundingMode.HALF_UP);
        // 12.3400000001 passes as 12.34. 12.345 is off by 0.005, above MAX_NOISE, and is rejected
        // rather than rounded.
        if (value.subtract(cents).abs().compareTo(MAX_NOISE) > 0) {
            throw new IllegalArgumentException("Znesek plačila "
                    + value.toPlainString() + " vsebuje del centa. Preverite plačila "
                    + "računa; izvoz zneska ni samodejno zaokrožil.");
        }
        return cents;
    }
}
