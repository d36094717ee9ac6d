/*
 * Tracks one pass of the card reader search: which reader types and PKCS#11 providers are still to
 * be tried, and whether PC/SC has been covered. Each reader type has a BigInteger, and it counts
 * as done once its low four bits are set (hyp also needs bits 47 to 50). Assigning -1 marks a type
 * done at once, because a negative BigInteger reports every bit as set. The constructor pre-marks
 * as done whatever the OcspSettings switch off. The setters and flag methods record progress, and
 * isComplete and the describeMissing methods read it back.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * internal state of the card reader search thread
 *
 */
class CardSearchState {
    /**
     * True means PC/SC needs no further testing; it starts true only when the config disables
     * PC/SC, and only setPcsc sets it later.
     */
    private boolean pcsc;
    /**
     * Each counter starts at 0, so no bit is set and the reader type counts as missing until bits
     * 0 to 3 are set or the value is replaced by -1.
     */
    private BigInteger cybJk = BigInteger.valueOf(0);
    private BigInteger bitsC = BigInteger.valueOf(0);
    private BigInteger scmHealth = BigInteger.valueOf(0);
    private BigInteger cardStarM = BigInteger.valueOf(0);
    private BigInteger bitsF = BigInteger.valueOf(0);
    private BigInteger kaan = BigInteger.valueOf(0);
    private BigInteger towi = BigInteger.valueOf(0);
    private BigInteger orga = BigInteger.valueOf(0);
    private BigInteger gerTel = BigInteger.valueOf(0);
    private BigInteger hyp = BigInteger.valueOf(0);
    private BigInteger cardM = BigInteger.valueOf(0);
    private BigInteger chipP = BigInteger.valueOf(0);
    private BigInteger bitsN = BigInteger.valueOf(0);
    private BigInteger omnikey = BigInteger.valueOf(0);
    private BigInteger cherry = BigInteger.valueOf(0);
    /**
     * True means the provider is done; pkcs11Extra is never seeded by the constructor and is not
     * part of hasAllPkcs11 or describeMissingPkcs11.
     */
    private boolean pkcs11Id2;
    private boolean pkcs11Zka;
    private boolean pkcs11Safesign;
    private boolean pkcs11ChrMath;
    private boolean pkcs11Extra;
    private boolean pkcs11Aladdin;
    /**
     * The synchronized wrapper lets several threads add and test attributes without corrupting the
     * HashSet; adding a string twice has no further effect.
     */
    private Set attributes = Collections.synchronizedSet(new HashSet());
    /**
     * Nothing in this class clears the flag again; callers create a new instance instead.
     */
    private boolean stopped;
    private OcspSettings config;

    public CardSearchState(OcspSettings config) {
        this.config = config;
        // With a null config the block below is skipped, so every counter stays 0. With CT-API
        // switched off, esigOnly is false and every reader type in the block is pre-marked done,
        // whatever its own switch says.
        boolean esigOnly = null == config || config.isCtApiEnabled();
        if (null != config) {
        // Example: with CT-API on and the kaan switch off, kaan becomes -1 and hasKaan returns
        // true; with both on, kaan stays 0 and hasKaan is false until bits 0 to 3 are set.
        if (!config.isCybJkEnabled() || !esigOnly)
            cybJk = BigInteger.valueOf(-1);
        if (!config.isKaanEnabled() || !esigOnly)
            kaan = BigInteger.valueOf(-1);
        if (!config.isTowiEnabled() || !esigOnly)
            towi = BigInteger.valueOf(-1);
        if (!config.isOrgaEnabled() || !esigOnly)
            orga = BigInteger.valueOf(-1);
        if (!config.isCardMEnabled() || !esigOnly)
            cardM = BigInteger.valueOf(-1);
        if (!config.isChipPEnabled() || !esigOnly)
            chipP = BigInteger.valueOf(-1);
        if (!config.isCherryEnabled() || !esigOnly)
            cherry = BigInteger.valueOf(-1);
        if (!config.isBitsNEnabled() || !esigOnly)
            bitsN = BigInteger.valueOf(-1);
        if (!config.isBitsCEnabled() || !esigOnly)
            bitsC = BigInteger.valueOf(-1);
        if (!config.isScmHealthEnabled() || !esigOnly)
            scmHealth = BigInteger.valueOf(-1);
        if (!config.isGerTelEnabled() || !esigOnly)
            gerTel = BigInteger.valueOf(-1);
        if (!config.isHypEnabled() || !esigOnly)
            hyp = BigInteger.valueOf(-1);
        if (!config.isCardStarMEnabled() || !esigOnly)
            cardStarM = BigInteger.valueOf(-1);
        if (!config.isOmnikeyEnabled() || !esigOnly)
            omnikey = BigInteger.valueOf(-1);
        if (!config.isBitsFEnabled() || !esigOnly)
            bitsF = BigInteger.valueOf(-1);
        }

        // These flags invert the config switches: a disabled feature starts as already done, while
        // an enabled feature or a null config starts as missing.
        pcsc = null == config ? false : !config.isPcscEnabled();
        pkcs11Id2 = null == config ? false : !config.isPkcs11Enabled();
        pkcs11Zka = pkcs11Id2;
        pkcs11Safesign = pkcs11Id2;
        pkcs11ChrMath = pkcs11Id2;
        pkcs11Aladdin = pkcs11Id2;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * True only when all twelve checked reader types, PC/SC and the five counted providers are
     * done; the search thread then replaces this state with a fresh one.
     */
    public boolean isComplete() {
        return hasAllCards()
                && isPcsc()
                && hasAllPkcs11();
    }

    /**
     * Covers twelve reader types; bitsC, bitsN and bitsF have their own has methods but are not
     * part of this check or of describeMissingCards.
     */
    public boolean hasAllCards() {
        return hasCybJk() && hasCardM() && hasHyp() && hasKaan() && hasOrga() && hasGerTel() && hasTowi() && hasChipP() && hasCherry() && hasOmnikey() && hasCardStarM() && hasScmHealth();
    }

    public void clearAll() {
        // Marks fourteen counters done with one shared -1 instance, leaving bitsF and all boolean
        // flags untouched. Because BigInteger is immutable, a later setter on one field does not
        // change the others.
        hyp = bitsN = omnikey = cherry = chipP = towi = orga = gerTel = kaan = cardM = cybJk = bitsC = scmHealth = cardStarM = BigInteger.valueOf(-1);
    }

    public boolean isPcsc() {
        return pcsc;
    }

    /**
     * One-way: no method sets pcsc back to false.
     */
    public void setPcsc() {
        pcsc = true;
    }

    public boolean hasAllPkcs11() {
        return pkcs11Id2 && pkcs11Zka && pkcs11Safesign && pkcs11ChrMath && pkcs11Aladdin;
    }

    public void setAllPkcs11() {
        // Sets the five counted providers and leaves pkcs11Extra as it was.
        pkcs11Id2 = pkcs11Zka = pkcs11Safesign = pkcs11ChrMath = pkcs11Aladdin = true;
    }

    public boolean hasCybJk() {
        // Done only when bits 0, 1, 2 and 3 are all set. A value of 15 (binary 1111) or -1 passes,
        // 7 fails on bit 3, and the default 0 fails on bit 0.
        for (int i = 0; i < 4; i++)
            if (!cybJk.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the cybJk
     */
    public BigInteger getCybJk() {
        return cybJk;
    }

    /**
     * @param cybJk
     *            the cybJk to set
     */
    public void setCybJk(BigInteger cybJk) {
        // Replaces the whole value without merging bits, so to add a bit a caller passes something
        // like getCybJk().setBit(n).
        this.cybJk = cybJk;
    }

    /**
     * @return the bitsC
     */
    public BigInteger getBitsC() {
        return bitsC;
    }

    /**
     * @param bitsC
     *            the bitsC to set
     */
    public void setBitsC(BigInteger bitsC) {
        this.bitsC = bitsC;
    }

    public boolean hasScmHealth() {
        // Same four-bit rule as hasCybJk.
        for (int i = 0; i < 4; i++)
            if (!scmHealth.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the scmHealth
     */
    public BigInteger getScmHealth() {
        return scmHealth;
    }

    /**
     * @param scmHealth
     *            the scmHealth to set
     */
    public void setScmHealth(BigInteger scmHealth) {
        this.scmHealth = scmHealth;
    }

    public boolean hasCardStarM() {
        for (int i = 0; i < 4; i++)
            if (!cardStarM.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the cardStarM
     */
    public BigInteger getCardStarM() {
        return cardStarM;
    }

    /**
     * @param cardStarM
     *            the cardStarM to set
     */
    public void setCardStarM(BigInteger cardStarM) {
        this.cardStarM = cardStarM;
    }

    public boolean hasBitsF() {
        // Same four-bit rule; in this class only this method reads bitsF.
        for (int i = 0; i < 4; i++)
            if (!bitsF.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the bitsF
     */
    public BigInteger getBitsF() {
        return bitsF;
    }

    /**
     * @param bitsF
     *            the bitsF to set
     */
    public void setBitsF(BigInteger bitsF) {
        this.bitsF = bitsF;
    }

    public boolean hasKaan() {
        for (int i = 0; i < 4; i++)
            if (!kaan.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the kaan
     */
    public BigInteger getKaan() {
        return kaan;
    }

    /**
     * @param kaan
     *            the kaan to set
     */
    public void setKaan(BigInteger kaan) {
        this.kaan = kaan;
    }

    public boolean hasTowi() {
        for (int i = 0; i < 4; i++)
            if (!towi.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the towi
     */
    public BigInteger getTowi() {
        return towi;
    }

    /**
     * @param towi
     *            the towi to set
     */
    public void setTowi(BigInteger towi) {
        this.towi = towi;
    }

    public boolean hasOrga() {
        for (int i = 0; i < 4; i++)
            if (!orga.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the gerTel
     */
    public BigInteger getGerTel() {
        return gerTel;
    }

    /**
     * @param gerTel
     *            the gerTel to set
     */
    public void setGerTel(BigInteger gerTel) {
        this.gerTel = gerTel;
    }

    public boolean hasGerTel() {
        for (int i = 0; i < 4; i++)
            if (!gerTel.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the orga
     */
    public BigInteger getOrga() {
        return orga;
    }

    /**
     * @param orga
     *            the orga to set
     */
    public void setOrga(BigInteger orga) {
        this.orga = orga;
    }

    /**
     * @return the hyp
     */
    public BigInteger getHyp() {
        return hyp;
    }

    /**
     * @param hyp
     *            the hyp to set
     */
    public void setHyp(BigInteger hyp) {
        this.hyp = hyp;
    }

    public boolean hasHyp() {
        // tests bits 0-3 and 47-50
        for (int i = 1; i <= 51; i++) {
            if (!hyp.testBit(i - 1))
                return false;
            if (i == 4)
                i = 47;
        }
        return true;
    }

    public boolean hasCardM() {
        for (int i = 0; i < 4; i++)
            if (!cardM.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the cardM
     */
    public BigInteger getCardM() {
        return cardM;
    }

    /**
     * @param cardM
     *            the cardM to set
     */
    public void setCardM(BigInteger cardM) {
        this.cardM = cardM;
    }

    public boolean hasChipP() {
        for (int i = 0; i < 4; i++)
            if (!chipP.testBit(i))
                return false;
        return true;
    }

    public boolean hasBitsN() {
        // Same four-bit rule; bitsN is not part of hasAllCards or describeMissingCards.
        for (int i = 0; i < 4; i++)
            if (!bitsN.testBit(i))
                return false;
        return true;
    }

    public BigInteger getChipP() {
        return chipP;
    }

    public void setChipP(BigInteger chipP) {
        this.chipP = chipP;
    }

    public BigInteger getBitsN() {
        return bitsN;
    }

    public void setBitsN(BigInteger bitsN) {
        this.bitsN = bitsN;
    }

    public boolean hasCherry() {
        for (int i = 0; i < 4; i++)
            if (!cherry.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the cherry
     */
    public BigInteger getCherry() {
        return cherry;
    }

    /**
     * @param cherry
     *            the cherry to set
     */
    public void setCherry(BigInteger cherry) {
        this.cherry = cherry;
    }

    public boolean hasOmnikey() {
        for (int i = 0; i < 4; i++)
            if (!omnikey.testBit(i))
                return false;
        return true;
    }

    /**
     * @return the omnikey
     */
    public BigInteger getOmnikey() {
        return omnikey;
    }

    /**
     * @param omnikey
     *            the omnikey to set
     */
    public void setOmnikey(BigInteger omnikey) {
        this.omnikey = omnikey;
    }

    /**
     * @return the id2 flag
     */
    public boolean isPkcs11Id2() {
        return pkcs11Id2;
    }

    /**
     * sets the id2 flag
     */
    public void setPkcs11Id2() {
        pkcs11Id2 = true;
    }

    /**
     * @return the Zka flag
     */
    public boolean isPkcs11Zka() {
        return pkcs11Zka;
    }

    /**
     * sets the Zka flag
     */
    public void setPkcs11Zka() {
        pkcs11Zka = true;
    }

    /**
     * @return the Safesign flag
     */
    public boolean isPkcs11Safesign() {
        return pkcs11Safesign;
    }

    /**
     * sets the Safesign flag
     */
    public void setPkcs11Safesign() {
        pkcs11Safesign = true;
    }

    /**
     * @return the ChrMath flag
     */
    public boolean isPkcs11ChrMath() {
        return pkcs11ChrMath;
    }

    /**
     * sets the ChrMath flag
     */
    public void setPkcs11ChrMath() {
        pkcs11ChrMath = true;
    }

    /**
     * @return the extra flag
     */
    public boolean isPkcs11Extra() {
        return pkcs11Extra;
    }

    /**
     * sets the extra flag
     */
    public void setPkcs11Extra() {
        pkcs11Extra = true;
    }

    /**
     * @return the aladdin flag
     */
    public boolean isPkcs11Aladdin() {
        return pkcs11Aladdin;
    }

    /**
     * sets the aladdin flag
     */
    public void setPkcs11Aladdin() {
        pkcs11Aladdin = true;
    }

    /**
     * Check if the given attribute is set
     * 
     * @param s
     *            the attribute to test
     * @return true if the attribute is set, false otherwise
     */
    public boolean hasAttribute(String s) {
        return attributes.contains(s);
    }

    /**
     * Set an attribute
     * 
     * @param s
     *            the attribute
     */
    public void addAttribute(String s) {
        attributes.add(s);
    }

    /**
     * @return a list of card reader class names remaining for test
     */
    public String describeMissingCards() {
        // Builds a space-prefixed token list in fixed order, one token for each reader type whose
        // has method is false, and returns an empty string when all twelve are done. Example: with
        // only kaan and hyp missing the result is " _ctKaan _ctHyp".
        String result = "";
        if (!hasCybJk()) {
            result += " _ctCybJk";
        }
        if (!hasKaan()) {
            result += " _ctKaan";
        }
        if (!hasTowi()) {
            result += " _ctTowi";
        }
        if (!hasGerTel()) {
            result += " _ctGerTel";
        }
        if (!hasOrga()) {
            result += " _ctOrga";
        }
        if (!hasCardM()) {
            result += " _ctCardM";
        }
        if (!hasChipP()) {
            result += " _ctChipP";
        }
        if (!hasCherry()) {
            result += " _ctCherry";
        }
        if (!hasOmnikey()) {
            result += " _ctOmnikey8751";
        }
        if (!hasCardStarM()) {
            result += " _ctCardStarM";
        }
        if (!hasScmHealth()) {
            result += " _ctScmHealth";
        }
        if (!hasHyp()) {
            result += " _ctHyp";
        }
        return result;
    }

    /**
     * @return a list of PKCS#11 providers remaining for test
     */
    public String describeMissingPkcs11() {
        // Lists only the five counted providers; pkcs11Extra never appears.
        String result = "";
        if (!pkcs11Id2) {
            result += " _PKCS11_ID2";
        }
        if (!pkcs11Zka) {
            result += " _PKCS11_ZKA";
        }
        if (!pkcs11Safesign) {
            result += " _PKCS11_SAFESIGN";
        }
        if (!pkcs11ChrMath) {
            result += " _PKCS11_CHR_MATH";
        }
        if (!pkcs11Aladdin) {
            result += " _PKCS11_ALADDIN";
        }
        return result;
    }

    /**
     * @return a list of card reader class names and PKCS#11 providers remaining
     *         for test
     */
    public String describeMissing() {
        // The order is cards, then providers, then PC/SC. A fresh state with every switch on lists
        // twelve card tokens, five provider tokens and " _pcsc".
        String result = describeMissingCards() + describeMissingPkcs11();
        if (!pcsc)
            result += " _pcsc";
        return result;
    }
}
