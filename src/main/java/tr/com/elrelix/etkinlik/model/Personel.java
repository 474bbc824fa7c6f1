/*
 * Holds a record made mostly of String fields, plus a Timestamp, an Integer salutation, a Boolean
 * calismaDurumu and photo file path, name and MIME type. It builds display strings from its name
 * parts. getPersonelTamAd and getPersonelTamSoyad each join a primary part with an optional second
 * part, getPersonelAdSoyad joins those two results, and getScreenName adds the sicilNo in
 * parentheses. getValueOf and setValueOf map column names to fields: any column known to
 * ColumnsBase goes to BaseDataModel first, and otherwise the ColumnsPersonel definition is matched
 * against each constant by hashCode.
 */
package tr.com.elrelix.etkinlik.model;

import java.sql.Timestamp;

import tr.com.elrelix.base.model.BaseDataModel;
import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;
import tr.com.elrelix.etkinlik.model.dao.ColumnsPersonel;

public class Personel extends BaseDataModel<Personel, Kullanici> {

    private String sicilNo;
    private String tcKimlikNo;
    private String pasaportNo;
    private String yabanciKimlikNo;

    private String adi;
    private String ikinciAdi;
    private String soyadi;
    private String ikinciSoyadi;

    private String dogumYeri;
    private Integer salutation;
    private Timestamp dogumTarihi;

    private String telefonNoIs;
    private String telefonNoCep;
    private String telefonNoCep2;

    private String epostaKurumsal;
    private String epostaKisisel;

    private String fotografFilePath;
    private String fotografFileName;
    private String fotografFileMimeType;

    /**
     * Starts as TRUE on every new instance, so a record whose column was never set reads TRUE.
     * Passing null through setCalismaDurumu or setValueOf replaces that default with null.
     */
    private Boolean calismaDurumu = Boolean.TRUE;

    /**
     * Does not chain to the id constructor but has the same effect: the record starts with a null
     * id.
     */
    public Personel() {
        setId(null);
    }
    public Personel(final String id) {
        setId(id);
    }

    /**
     * Appends the sicilNo in parentheses only when it holds non-whitespace content; the check
     * trims, but the appended value is untrimmed. Example: adi A, soyadi B and sicilNo 7 give A B
     * (7), while a sicilNo of two spaces gives just A B.
     */
    public String getScreenName() {
        final String adSoyad = getPersonelAdSoyad();
        return
            ((getSicilNo() != null) && (getSicilNo().trim().length() > 0))
            ? adSoyad + " (" + getSicilNo() + ")"
            : adSoyad
        ;
    }

    /**
     * The second part is added after one space only when it is non-null and not blank after
     * trimming, and it is added untrimmed. By Java string rules a null adi is concatenated as the
     * text null, so adi null with no second part yields null.
     */
    public String getPersonelTamAd() {
        return
            getAdi()
            + ((getIkinciAdi() != null) && (getIkinciAdi().trim().length() > 0)
                ? " " + getIkinciAdi()
                : ""
            )
        ;
    }

    /**
     * Same rule as getPersonelTamAd applied to soyadi and ikinciSoyadi: soyadi C with ikinciSoyadi
     * D gives C D, and with a blank ikinciSoyadi just C.
     */
    public String getPersonelTamSoyad() {
        return
            getSoyadi()
            + ((getIkinciSoyadi() != null) && (getIkinciSoyadi().trim().length() > 0)
                ? " " + getIkinciSoyadi()
                : ""
            )
        ;
    }

    /**
     * Joins the two full parts with one space; for example, adi A, ikinciAdi E and soyadi B give A
     * E B. getScreenName builds on this result.
     */
    public String getPersonelAdSoyad() {
        return getPersonelTamAd() + " " + getPersonelTamSoyad();
    }

    public void setSicilNo(final String value) {
        this.sicilNo = value;
    }

    public String getSicilNo() {
        return sicilNo;
    }

    public void setTcKimlikNo(final String value) {
        this.tcKimlikNo = value;
    }

    public String getTcKimlikNo() {
        return tcKimlikNo;
    }

    public void setPasaportNo(final String value) {
        this.pasaportNo = value;
    }

    public String getPasaportNo() {
        return pasaportNo;
    }

    public void setYabanciKimlikNo(final String value) {
        this.yabanciKimlikNo = value;
    }

    public String getYabanciKimlikNo() {
        return yabanciKimlikNo;
    }

    public void setAdi(final String value) {
        this.adi = value;
    }

    public String getAdi() {
        return adi;
    }

    public void setIkinciAdi(final String value) {
        this.ikinciAdi = value;
    }

    public String getIkinciAdi() {
        return ikinciAdi;
    }

    public void setSoyadi(final String value) {
        this.soyadi = value;
    }

    public String getSoyadi() {
        return soyadi;
    }

    public void setIkinciSoyadi(final String value) {
        this.ikinciSoyadi = value;
    }

    public String getIkinciSoyadi() {
        return ikinciSoyadi;
    }

    public void setDogumYeri(final String value) {
        this.dogumYeri = value;
    }

    public String getDogumYeri() {
        return dogumYeri;
    }

    public void setSalutation(final Integer value) {
        this.salutation = value;
    }

    public Integer getSalutation() {
        return salutation;
    }

    public void setDogumTarihi(final Timestamp value) {
        this.dogumTarihi = value;
    }

    public Timestamp getDogumTarihi() {
        return dogumTarihi;
    }

    public void setTelefonNoIs(final String value) {
        this.telefonNoIs = value;
    }

    public String getTelefonNoIs() {
        return telefonNoIs;
    }

    public void setTelefonNoCep(final String value) {
        this.telefonNoCep = value;
    }

    public String getTelefonNoCep() {
        return telefonNoCep;
    }

    public void setTelefonNoCep2(final String value) {
        this.telefonNoCep2 = value;
    }

    public String getTelefonNoCep2() {
        return telefonNoCep2;
    }

    public void setEpostaKurumsal(final String value) {
        this.epostaKurumsal = value;
    }

    public String getEpostaKurumsal() {
        return epostaKurumsal;
    }

    public void setEpostaKisisel(final String value) {
        this.epostaKisisel = value;
    }

    public String getEpostaKisisel() {
        return epostaKisisel;
    }

    public void setFotografFilePath(final String fotografFilePath) {
        this.fotografFilePath = fotografFilePath;
    }

    public String getFotografFilePath() {
        return fotografFilePath;
    }

    public String getFotografFileName() {
        return fotografFileName;
    }

    public void setFotografFileName(final String fotografFileName) {
        this.fotografFileName = fotografFileName;
    }

    public String getFotografFileMimeType() {
        return fotografFileMimeType;
    }

    public void setFotografFileMimeType(final String fotografFileMimeType) {
        this.fotografFileMimeType = fotografFileMimeType;
    }

    public void setCalismaDurumu(final Boolean calismaDurumu) {
        this.calismaDurumu = calismaDurumu;
    }

    public Boolean getCalismaDurumu() {
        return calismaDurumu;
    }

    /**
     * Names known to ColumnsBase are served by BaseDataModel before the ColumnsPersonel lookup
     * runs. A name missing from ColumnsPersonel, or one found there that matches none of the
     * constants, falls out of the block to IllegalArgumentException carrying the name.
     */
    @Override
    public Object getValueOf(final String cd_) {
        if (ColumnsBase.getInstance().getColumnDefinition(cd_) != null) {
            return super.getValueOf(cd_);
        }

        {
            final ColumnDefinition cd = ColumnsPersonel.getInstance().getColumnDefinition(cd_);
            if (cd != null) {
                // The definition's hashCode is computed once and compared with each constant's in
                // order; the first equal hash code decides which field is returned.
                final int i = cd.hashCode();
                if (i == ColumnsPersonel.SICIL_NO.hashCode()) {
                    return getSicilNo();
                } else if (i == ColumnsPersonel.TC_KIMLIK_NO.hashCode()) {
                    return getTcKimlikNo();
                } else if (i == ColumnsPersonel.PASAPORT_NO.hashCode()) {
                    return getPasaportNo();
                } else if (i == ColumnsPersonel.YABANCI_KIMLIK_NO.hashCode()) {
                    return getYabanciKimlikNo();
                } else if (i == ColumnsPersonel.ADI.hashCode()) {
                    return getAdi();
                } else if (i == ColumnsPersonel.IKINCI_ADI.hashCode()) {
                    return getIkinciAdi();
                } else if (i == ColumnsPersonel.SOYADI.hashCode()) {
                    return getSoyadi();
                } else if (i == ColumnsPersonel.IKINCI_SOYADI.hashCode()) {
                    return getIkinciSoyadi();
                } else if (i == ColumnsPersonel.DOGUM_YERI.hashCode()) {
                    return getDogumYeri();
                } else if (i == ColumnsPersonel.SALUTATION.hashCode()) {
                    return getSalutation();
                } else if (i == ColumnsPersonel.DOGUM_TARIHI.hashCode()) {
                    return getDogumTarihi();
                } else if (i == ColumnsPersonel.TELEFON_NO_IS.hashCode()) {
                    return getTelefonNoIs();
                } else if (i == ColumnsPersonel.TELEFON_NO_CEP.hashCode()) {
                    return getTelefonNoCep();
                } else if (i == ColumnsPersonel.TELEFON_NO_CEP2.hashCode()) {
                    return getTelefonNoCep2();
                } else if (i == ColumnsPersonel.EPOSTA_KURUMSAL.hashCode()) {
                    return getEpostaKurumsal();
                } else if (i == ColumnsPersonel.EPOSTA_KISISEL.hashCode()) {
                    return getEpostaKisisel();
                } else if (i == ColumnsPersonel.FOTOGRAF_PATH.hashCode()) {
                    return getFotografFilePath();
                } else if (i == ColumnsPersonel.CALISMA_DURUMU.hashCode()) {
                    return getCalismaDurumu();
                }
            }
        }

        throw new IllegalArgumentException(cd_);
    }

    /**
     * Each matched column casts the value to its field type: Integer for SALUTATION, Timestamp for
     * DOGUM_TARIHI, Boolean for CALISMA_DURUMU and String otherwise. A value of another type
     * raises ClassCastException, while null is stored as is.
     */
    @Override
    public void setValueOf(final String cd_, final Object value) {
        if (ColumnsBase.getInstance().getColumnDefinition(cd_) != null) {
            super.setValueOf(cd_, value);
            return;
        }

        {
            final ColumnDefinition cd = ColumnsPersonel.getInstance().getColumnDefinition(cd_);
            if (cd != null) {
                final int i = cd.hashCode();
                if (i == ColumnsPersonel.SICIL_NO.hashCode()) {
                    setSicilNo((String) value);
                } else if (i == ColumnsPersonel.TC_KIMLIK_NO.hashCode()) {
                    setTcKimlikNo((String) value);
                } else if (i == ColumnsPersonel.PASAPORT_NO.hashCode()) {
                    setPasaportNo((String) value);
                } else if (i == ColumnsPersonel.YABANCI_KIMLIK_NO.hashCode()) {
                    setYabanciKimlikNo((String) value);
                } else if (i == ColumnsPersonel.ADI.hashCode()) {
                    setAdi((String) value);
                } else if (i == ColumnsPersonel.IKINCI_ADI.hashCode()) {
                    setIkinciAdi((String) value);
                } else if (i == ColumnsPersonel.SOYADI.hashCode()) {
                    setSoyadi((String) value);
                } else if (i == ColumnsPersonel.IKINCI_SOYADI.hashCode()) {
                    setIkinciSoyadi((String) value);
                } else if (i == ColumnsPersonel.DOGUM_YERI.hashCode()) {
                    setDogumYeri((String) value);
                } else if (i == ColumnsPersonel.SALUTATION.hashCode()) {
                    setSalutation((Integer) value);
                } else if (i == ColumnsPersonel.DOGUM_TARIHI.hashCode()) {
                    setDogumTarihi((Timestamp) value);
                } else if (i == ColumnsPersonel.TELEFON_NO_IS.hashCode()) {
                    setTelefonNoIs((String) value);
                } else if (i == ColumnsPersonel.TELEFON_NO_CEP.hashCode()) {
                    setTelefonNoCep((String) value);
                } else if (i == ColumnsPersonel.TELEFON_NO_CEP2.hashCode()) {
                    setTelefonNoCep2((String) value);
                } else if (i == ColumnsPersonel.EPOSTA_KURUMSAL.hashCode()) {
                    setEpostaKurumsal((String) value);
                } else if (i == ColumnsPersonel.EPOSTA_KISISEL.hashCode()) {
                    setEpostaKisisel((String) value);
                } else if (i == ColumnsPersonel.FOTOGRAF_PATH.hashCode()) {
                    setFotografFilePath((String) value);
                } else if (i == ColumnsPersonel.CALISMA_DURUMU.hashCode()) {
                    setCalismaDurumu((Boolean) value);
                }
                // Reached for any definition found in ColumnsPersonel, including one that matched
                // none of the branches above, so such a column is ignored without error, whereas
                // getValueOf throws for it.
                return;
            }
        }

        // Only names absent from both ColumnsBase and ColumnsPersonel reach this throw.
        throw new IllegalArgumentException(cd_);
    }
}
