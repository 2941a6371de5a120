package br.com.obnera.app.utils;

/**
 * Card brand told from the first digits of the number (its issuer prefix).
 */
public enum CardType {
    AMERICAN_EXPRESS("3[47].*"),
    DINERS_CLUB("3(0[0-5]|09|[689]).*"),
    ELO(null),
    JCB("35(2[89]|[3-8][0-9]).*"),
    MASTERCARD("(5[1-5]|222[1-9]|22[3-9][0-9]|2[3-6][0-9][0-9]|27[01][0-9]|2720).*"),
    UNIONPAY("62.*"),
    VISA("4.*"),
    UNKNOWN(null);

    /**
     * Elo's six-digit prefixes, first and last of each range. They lie inside Visa's and
     * UnionPay's prefixes, so Elo is checked first.
     */
    private static final int[][] ELO_RANGES = {
            {401178, 401179}, {431274, 431274}, {438935, 438935}, {451416, 451416},
            {457393, 457393}, {457631, 457632}, {504175, 504175}, {506699, 506778},
            {509000, 509999}, {627780, 627780}, {636297, 636297}, {636368, 636368},
            {650031, 650033}, {650035, 650051}, {650405, 650439}, {650485, 650538},
            {650541, 650598}, {650700, 650718}, {650720, 650727}, {650901, 650920},
            {651652, 651679}, {655000, 655019}, {655021, 655058}
    };

    private final String pattern;

    CardType(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Takes the digits typed so far (possibly none) and returns UNKNOWN until a brand can be told.
     */
    public static CardType detect(String digits) {
        if (digits.matches("[0-9]{6}.*")) {
            int prefix = Integer.parseInt(digits.substring(0, 6));
            for (int[] range : ELO_RANGES) {
                if (prefix >= range[0] && prefix <= range[1]) {
                    return ELO;
                }
            }
        }
        for (CardType cardType : values()) {
            if (cardType.pattern != null && digits.matches(cardType.pattern)) {
                return cardType;
            }
        }
        return UNKNOWN;
    }
}
