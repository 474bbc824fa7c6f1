package tr.com.elrelix.etkinlik.helper.websocket;

/*
 * WebSocket frame opcodes, ordered by their numeric value.
 */
public enum OpCode {

	/**
	 * Each ordinal is the opcode value, 0 to 15, so keep this order and all sixteen entries.
	 */
	Continuation,
    Text,
    Binary,
	S3,
	Connect,
	BinaryImage,
	BinaryAudio,
	S7,
	Close,
	Ping,
	Pong,
	SB,
	SC,
	SD,
	SE,
	SF


}
