/*
 * Kullanici is a BaseDataModel bean parameterized with itself. It carries text, timestamp, counter
 * and flag fields plus a reference to a Personel, each exposed by a plain getter and setter with
 * no checks or conversion. All fields are wrapper or reference types, so each starts null and may
 * stay null. Other models point at it by id alone. Chatee.setAgentId builds one with the String
 * constructor, giving a stub whose other fields stay null until something fills them.
 */
package tr.com.elrelix.etkinlik.model;

import java.sql.Timestamp;

import tr.com.elrelix.base.model.BaseDataModel;

public class Kullanici extends BaseDataModel<Kullanici,Kullanici>{

    private String kullaniciAdi;

    private String ePosta;

    private String sifreHash;

    private String guvenlikSorusu;

    private String guvenlikSorusuCevabi;

    /**
     * A java.sql.Timestamp, which keeps nanosecond precision beyond the milliseconds of a plain
     * Date.
     */
    private Timestamp sonGirisZamani;

    private Boolean onlineDurumu;

    /**
     * Held by reference: the getter returns the same Personel object, so changes made through it
     * are visible from this instance too.
     */
    private Personel personel;

    private Integer hataliDenemeSayisi;

    private Integer sonMesajNo;

    private Integer salutation;

    private Timestamp dateOfBirth;
    
    private String activationCode;

    private Boolean sifirlamaIstegi;
    
    private String welcomeOutcome;

    public Personel getPersonel() {
        return personel;
    }

    public void setPersonel(Personel personel) {
        this.personel = personel;
    }

    public String getKullaniciAdi(){
        return kullaniciAdi;
    }

    public void setKullaniciAdi(String kullaniciAdi){
        this.kullaniciAdi = kullaniciAdi;
    }

    public String getePosta(){
        return ePosta;
    }

    public void setePosta(String ePosta){
        this.ePosta = ePosta;
    }

    public String getSifreHash(){
        return sifreHash;
    }

    public void setSifreHash(String sifreHash){
        this.sifreHash = sifreHash;
    }

    public String getGuvenlikSorusu(){
        return guvenlikSorusu;
    }

    public void setGuvenlikSorusu(String guvenlikSorusu){
        this.guvenlikSorusu = guvenlikSorusu;
    }

    public String getGuvenlikSorusuCevabi(){
        return guvenlikSorusuCevabi;
    }

    public void setGuvenlikSorusuCevabi(String guvenlikSorusuCevabi){
        this.guvenlikSorusuCevabi = guvenlikSorusuCevabi;
    }

    public Integer getSalutation() {
        return salutation;
    }

    public void setSalutation(Integer salutation) {
        this.salutation = salutation;
    }

    public Timestamp getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Timestamp dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public Integer getSonMesajNo(){
        return sonMesajNo;
    }

    public void setSonMesajNo(Integer sonMesajNo){
        this.sonMesajNo = sonMesajNo;
    }

    public Integer getHataliDenemeSayisi(){
        return hataliDenemeSayisi;
    }

    public void setHataliDenemeSayisi(Integer hataliDenemeSayisi){
        this.hataliDenemeSayisi = hataliDenemeSayisi;
    }

    public Timestamp getSonGirisZamani(){
        return sonGirisZamani;
    }

    public void setSonGirisZamani(Timestamp sonGirisZamani){
        this.sonGirisZamani = sonGirisZamani;
    }

    public Boolean getOnlineDurumu() {
        return onlineDurumu;
    }

    public void setOnlineDurumu(Boolean onlineDurumu) {
        this.onlineDurumu = onlineDurumu;
    }

    public Boolean getSifirlamaIstegi(){
        return sifirlamaIstegi;
    }
    public void setSifirlamaIstegi(Boolean sifirlamaIstegi){
        this.sifirlamaIstegi = sifirlamaIstegi;
    }

    public String getWelcomeOutcome(){
        return welcomeOutcome;
    }

    public void setWelcomeOutcome(String welcomeOutcome){
        this.welcomeOutcome = welcomeOutcome;
    }
    
    public String getActivationCode()
    {
        return this.activationCode;
    }
    
    public void setActivationCode(String code)
    {
        this.activationCode = code;
    }

    /**
     * Sets the id to null explicitly instead of relying on whatever the superclass leaves there.
     */
    public Kullanici() {
        this.setId(null);
    }

    /**
     * Chatee.setAgentId uses this constructor to build an instance that carries only the given id.
     */
    public Kullanici(String id) {
        this.setId(id);
    }

}
