/*
 * Translates a MIDP Canvas key code into the game's key value, with the mapping chosen by
 * GameScreen.nextState and GameScreen2.currentState.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper {

	public static int toGameAction(final int keyCode) {

		// 特定状态下直接返回原始按键码
		if ((GameScreen.nextState == -7) && (keyCode >= Canvas.KEY_NUM0) && (GameScreen2.currentState == 54)) {
			return keyCode;
		}

		// 状态9和12下使用单独的键位映射
		if ((GameScreen.nextState == 9) || (GameScreen.nextState == 12)) {
			switch (keyCode) {
			case -8:
				return 13;
			case -7:
				return 11;
			case -6:
				return 10;
			case -5:
				return 5;
			case -4:
				return 6;
			case -3:
				return 4;
			case -2:
				return 8;
			case -1:
				return 2;
			// 数字按键
			case '0': // 48
				return 20;
			case '1': // 49
				return 21;
			case '2':
				return 22;
			case '3':
				return 23;
			case '4':
				return 24;
			case '5':
				return 25;
			case '6':
				return 26;
			case '7':
				return 27;
			case '8':
				return 28;
			case '9':
				return 29;
			default:
				break;
			}
		}

		switch (keyCode) {
		case -8:
			return 13;
		case -7:
			return 11;
		case -6:
			return 10;
		case -5:
		case Canvas.KEY_NUM5:
			return 5;
		case -4:
		case Canvas.KEY_NUM6:
			return 6;
		case -3:
		case Canvas.KEY_NUM4:
			return 4;
		case -2:
		case Canvas.KEY_NUM8:
			return 8;
		case -1:
		case Canvas.KEY_NUM2:
			return 2;
		case Canvas.KEY_STAR:
			return 12;
		case Canvas.KEY_NUM0:
			return 20;
		case Canvas.KEY_NUM1:
			return 21;
		case Canvas.KEY_NUM3:
			return 23;
		case Canvas.KEY_NUM7:
			return 27;
		case Canvas.KEY_NUM9:
			return 29;
		default:
			// Codes without a mapping are returned unchanged.
			return keyCode;
		}
	}
}
