package tr.com.elrelix.base.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import tr.com.elrelix.etkinlik.model.Kullanici;
import tr.com.elrelix.etkinlik.model.Personel;

public class BaseDataModelTest {

    @Test
    public void typeArgumentsAndIdentityComeFromTheModelClass() {
        Personel personel = new Personel();
        assertEquals(Personel.class, personel.getModelClass());
        assertEquals(Kullanici.class, personel.getUserClass());

        Kullanici kullanici = new Kullanici();
        personel.setId("7");
        kullanici.setId("7");
        assertNotEquals(personel.hashCode(), kullanici.hashCode());
    }
}
