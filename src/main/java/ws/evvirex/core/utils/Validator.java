package ws.evvirex.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Checks of what the user typed. Inputs may still hold mask characters; length bounds are left
 * to the callers.
 */
public class Validator {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** Nome e sobrenome: at least two words of letters. */
	public static boolean validaNome(String nome) {
		return nome != null && nome.trim().matches("[\\p{L}'.-]+(\\s+[\\p{L}'.-]+)+");
	}

	public static boolean validaEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** DDD plus an 8- or 9-digit number; mask characters are ignored. */
	public static boolean validaTelefone(String telefone) {
		if (telefone == null)
			return false;
		String digits = Mask.unmask(telefone);
		return digits.matches("[1-9][0-9]\\d{8,9}");
	}

	/** Eleven digits, not all equal, with both check digits right. */
	public static boolean validaCPF(String cpf) {
		if (cpf == null)
			return false;
		String d = Mask.unmask(cpf);
		if (d.length() != 11 || d.matches("(\\d)\\1{10}"))
			return false;
		for (int n = 9; n <= 10; n++) {
			int soma = 0;
			for (int i = 0; i < n; i++)
				soma += (d.charAt(i) - '0') * (n + 1 - i);
			int digito = (soma * 10) % 11 % 10;
			if (digito != d.charAt(n) - '0')
				return false;
		}
		return true;
	}

	/** A real date "dd/MM/yyyy", not in the future. */
	public static boolean validaData(String data) {
		if (data == null || !data.matches("\\d{2}/\\d{2}/\\d{4}"))
			return false;
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		format.setLenient(false);
		try {
			Date date = format.parse(data);
			return !date.after(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	public static boolean validaSenha(String senha, int minSize) {
		return senha != null && senha.length() >= Math.max(minSize, 1);
	}

	/**
	 * Luhn check plus the length of the brand (codes of TextWatcherCreditCard: 1 Visa, 2 Master,
	 * 3 Amex, 4 Diners, 5 Discover, 6 JCB; any other code allows 13 to 19 digits).
	 */
	public static boolean validaNumeroCartao(String numero, int bandeira) {
		if (numero == null)
			return false;
		String d = Mask.unmask(numero);
		if (!numero.replaceAll("[\\s-]", "").equals(d))
			return false;
		int len = d.length();
		boolean lengthOk;
		switch (bandeira) {
		case 1:
			lengthOk = len == 13 || len == 16 || len == 19;
			break;
		case 3:
			lengthOk = len == 15;
			break;
		case 4:
			lengthOk = len == 14 || len == 16;
			break;
		case 2:
		case 5:
		case 6:
			lengthOk = len == 16;
			break;
		default:
			lengthOk = len >= 13 && len <= 19;
		}
		if (!lengthOk)
			return false;
		int soma = 0;
		for (int i = 0; i < len; i++) {
			int n = d.charAt(len - 1 - i) - '0';
			if (i % 2 == 1) {
				n *= 2;
				if (n > 9)
					n -= 9;
			}
			soma += n;
		}
		return soma % 10 == 0;
	}

	/** Month 1 to 12 and a four-digit year, not before the current month. */
	public static boolean validaVencimentoCartao(String mes, String ano) {
		if (mes == null || ano == null || !mes.matches("\\d{1,2}") || !ano.matches("\\d{4}"))
			return false;
		int m = Integer.parseInt(mes);
		int a = Integer.parseInt(ano);
		if (m < 1 || m > 12)
			return false;
		Calendar now = Calendar.getInstance();
		int anoAtual = now.get(Calendar.YEAR);
		return a > anoAtual || (a == anoAtual && m >= now.get(Calendar.MONTH) + 1);
	}
}
