package tr.com.elrelix.etkinlik.helper;

/**
 * Nickname is really a nickname or just as a status
 */
public enum TypeNicknameStatus {
	None,
	Nickname,
	Status
}
