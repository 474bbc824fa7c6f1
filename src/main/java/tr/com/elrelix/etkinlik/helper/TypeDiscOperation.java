package tr.com.elrelix.etkinlik.helper;

/**
 * Disc operation enums
 */
public enum TypeDiscOperation {
	Put,
	Replace,
	// message delivery time update operation
	UpdateDeliveryTime,
	//  message notified time update operation
	UpdateNotifiedTime
}
