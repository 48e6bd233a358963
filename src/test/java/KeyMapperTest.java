/*
 * Checks that KeyMapper.toGameAction maps a key according to GameScreen.nextState, and, when
 * nextState is -7, also according to GameScreen2.currentState.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyMapperTest {

    @Test
    public void theNameAndPhoneEntriesReadEveryDigit() {
        // In states 9 and 12, digits map to 20 plus the digit ('5' gives 25, '8' gives 28). Key
        // codes -2, -6 and -7 give 8, 10 and 11.
        GameScreen.nextState = 9;
        assertEquals(25, KeyMapper.toGameAction('5'));
        assertEquals(20, KeyMapper.toGameAction('0'));
        assertEquals(22, KeyMapper.toGameAction('2'));
        assertEquals(8, KeyMapper.toGameAction(-2));
        assertEquals(10, KeyMapper.toGameAction(-6));
        GameScreen.nextState = 12;
        assertEquals(28, KeyMapper.toGameAction('8'));
        assertEquals(11, KeyMapper.toGameAction(-7));
    }

    @Test
    public void elsewhereTheKeypadStandsInForTheArrowsAndFire() {
        // Here digits 2, 4, 5, 6 and 8 map to the digit itself, and so does key code -5 to 5. '*'
        // gives 12 and '#' gives 35.
        GameScreen.nextState = -6;
        assertEquals(5, KeyMapper.toGameAction('5'));
        assertEquals(5, KeyMapper.toGameAction(-5));
        assertEquals(2, KeyMapper.toGameAction('2'));
        assertEquals(8, KeyMapper.toGameAction('8'));
        assertEquals(4, KeyMapper.toGameAction('4'));
        assertEquals(6, KeyMapper.toGameAction('6'));
        assertEquals(12, KeyMapper.toGameAction('*'));
        assertEquals(35, KeyMapper.toGameAction('#'));
    }

    @Test
    public void mentalArithmeticGetsTheRawDigitsButNotTheSoftKeys() {
        // Raw characters come back only with nextState -7 and currentState 54, and -6 still maps
        // to 10. With currentState 50, '5' gives 5 and '0' gives 20.
        GameScreen.nextState = -7;
        GameScreen2.currentState = 54;
        assertEquals('5', KeyMapper.toGameAction('5'));
        assertEquals('0', KeyMapper.toGameAction('0'));
        assertEquals(10, KeyMapper.toGameAction(-6));
        GameScreen2.currentState = 50;
        assertEquals(5, KeyMapper.toGameAction('5'));
        assertEquals(20, KeyMapper.toGameAction('0'));
    }
}
