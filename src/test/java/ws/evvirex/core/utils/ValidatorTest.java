/*
 * Checks Validator's CPF, email, phone, card number and expiry rules on both masked and unmasked
 * input.
 */
package ws.evvirex.core.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class ValidatorTest {

	@Test
	public void cpfNeedsItsTwoCheckDigits() {
		assertTrue(Validator.validaCPF("529.982.247-25"));
		assertTrue(Validator.validaCPF("52998224725"));
		// Changing either check digit fails, as do a CPF of one repeated digit and one without
		// check digits.
		assertFalse(Validator.validaCPF("529.982.247-24"));
		assertFalse(Validator.validaCPF("529.982.247-15"));
		assertFalse(Validator.validaCPF("111.111.111-11"));
		assertFalse(Validator.validaCPF("529.982.247"));
	}

	@Test
	public void emailNeedsUserAndDomain() {
		assertTrue(Validator.validaEmail("maria.silva+club@exemplo.com.br"));
		assertFalse(Validator.validaEmail("maria.silva@exemplo"));
		assertFalse(Validator.validaEmail("maria silva@exemplo.com"));
		assertFalse(Validator.validaEmail("@exemplo.com"));
	}

	@Test
	public void phoneNeedsDddAndEightOrNineDigitsWhateverTheMask() {
		assertTrue(Validator.validaTelefone("11 91234-5678"));
		assertTrue(Validator.validaTelefone("(11) 3123-4567"));
		// A phone without its area code, or with too many digits, fails even when laid out like a
		// mask.
		assertFalse(Validator.validaTelefone("91234-5678"));
		assertFalse(Validator.validaTelefone("11 912345-67890"));
	}

	@Test
	public void cardNumberPassesLuhnAndTheBrandLength() {
		// 4111111111111111 passes Luhn: doubling every second digit from the right gives 8 + 7×2 =
		// 22, plus the other eight 1s makes 30, a multiple of 10; ending in 2 gives 31.
		assertTrue(Validator.validaNumeroCartao("4111-1111-1111-1111", 1));
		assertTrue(Validator.validaNumeroCartao("3782-8224-6310-005", 3));
		assertTrue(Validator.validaNumeroCartao("6062-8288-8866-6688", 0));
		assertFalse(Validator.validaNumeroCartao("4111-1111-1111-1112", 1));
		// The same valid number fails under brand 3, so the length has to match the brand; a
		// letter in place of a digit fails too.
		assertFalse(Validator.validaNumeroCartao("4111-1111-1111-1111", 3));
		assertFalse(Validator.validaNumeroCartao("4111-1111-1111-111a", 1));
	}

	@Test
	public void expiryNeedsAValidMonthAFourDigitYearAndNoPastDate() {
		Calendar now = Calendar.getInstance();
		String thisYear = "" + now.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the + 1; the current month of this year passes even
		// without zero padding.
		assertTrue(Validator.validaVencimentoCartao("" + (now.get(Calendar.MONTH) + 1), thisYear));
		assertTrue(Validator.validaVencimentoCartao("01", "" + (now.get(Calendar.YEAR) + 1)));
		assertFalse(Validator.validaVencimentoCartao("12", "" + (now.get(Calendar.YEAR) - 1)));
		assertFalse(Validator.validaVencimentoCartao("13", "" + (now.get(Calendar.YEAR) + 1)));
		// Last year, month 13 and a two-digit year all fail.
		assertFalse(Validator.validaVencimentoCartao("01", thisYear.substring(2)));
	}
}
