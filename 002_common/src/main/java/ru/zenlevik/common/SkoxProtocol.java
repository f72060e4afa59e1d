package ru.zenlevik.common;

/**
 * Константы сетевого протокола Skox: версия, magic, порты по умолчанию, лимит кадра.
 */
public final class SkoxProtocol {
    private SkoxProtocol() {}

    /** Версия протокола. */
    public static final int VERSION = 3;

    /**
     * The client's greeting, written once when it connects; frames carry no magic, only a length
     * and a packet id.
     */
    public static final int MAGIC = 0x534B4F58; // "SKOX"

    /**
     * Default game port; the web port below is a separate default, 80 higher.
     */
    public static final int DEFAULT_PORT = 25700;
    public static final int DEFAULT_WEB_PORT = 25780;

    /** Верхняя граница длины одного сетевого кадра (id + payload) — защита от гигантского length в заголовке. */
    public static final int MAX_FRAME = 4 * 1024 * 1024; // 4 МиБ
}
