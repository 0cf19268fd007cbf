/*
 * Stand-in for MathProject-lib, the app's native solving engine, which no registry serves.
 * It gives MainActivity.calculate (JNI) answers to the requests that the app's Java code sends:
 * a plain solve (steps joined by '!'), "S" + expression + "_" + value (factorisation) and the
 * "AUX<n>_" helper requests of ExpressionUtils. The algebra itself is done by GiNaC; this file
 * only reads and writes the app's text and picks the steps. It never lets an error reach the
 * JVM: text it cannot read gets an empty solve, the value itself to "S", and "0" or "nan" to AUX.
 */
#include <jni.h>
#include <ginac/ginac.h>

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <map>
#include <set>
#include <sstream>
#include <string>
#include <vector>

using namespace GiNaC;
using std::string;
using std::vector;

// log with base 10, the app's "\log\(a)@"
DECLARE_FUNCTION_1P(log10_)
static ex log10_eval(const ex &a) {
    if (is_a<numeric>(a) && ex_to<numeric>(a).is_pos_integer()) {
        numeric n = ex_to<numeric>(a);
        int k = 0;
        while (n.is_pos_integer() && n > 1 && mod(n, 10).is_zero()) {
            n = n / 10;
            k++;
        }
        if (n == 1) return k;
    }
    return log10_(a).hold();
}
static ex log10_evalf(const ex &a) {
    if (is_a<numeric>(a)) return log(ex_to<numeric>(a)) / log(numeric(10.0));
    return log10_(a).hold();
}
REGISTER_FUNCTION(log10_, eval_func(log10_eval).evalf_func(log10_evalf))

struct Unreadable {};

static realsymbol letter(char c) {
    static std::map<char, realsymbol> letters;
    auto it = letters.find(c);
    if (it == letters.end()) it = letters.emplace(c, realsymbol(string(1, c))).first;
    return it->second;
}

static char nameOf(const ex &s) { return ex_to<symbol>(s).get_name()[0]; }

// ---------------------------------------------------------------- reading the app's text

struct Reader {
    string s;
    size_t i = 0;
    explicit Reader(const string &text) : s(text) {}
    char peek() const { return i < s.size() ? s[i] : 0; }
    static bool startsPrimary(char c) {
        return isdigit((unsigned char) c) || c == '.' || isalpha((unsigned char) c) || c == '(' || c == '\\';
    }
    ex sum() {
        ex r = product();
        while (peek() == '+' || peek() == '-') {
            char op = s[i++];
            // a term left empty, where the app took a pencil's letter away, adds nothing
            ex t = peek() == 0 || peek() == ')' ? ex(0) : product();
            r = op == '+' ? r + t : r - t;
        }
        return r;
    }
    ex product() {
        ex r = signedFactor();
        for (;;) {
            char c = peek();
            if (c == '*') {
                i++;
                r = r * signedFactor();
            } else if (c == ':' || c == '/') {
                i++;
                ex d = signedFactor();
                if (d.is_zero()) throw Unreadable();
                r = r / d;
            } else if (startsPrimary(c)) {
                r = r * signedFactor();
            } else {
                return r;
            }
        }
    }
    ex signedFactor() {
        if (peek() == '-') { i++; return -signedFactor(); }
        if (peek() == '+') { i++; return signedFactor(); }
        // a '^' whose base was taken away raises 1
        ex base = peek() == '^' ? ex(1) : primary();
        if (peek() == '^') {
            i++;
            return pow(base, signedFactor());
        }
        return base;
    }
    ex primary() {
        char c = peek();
        if (isdigit((unsigned char) c) || c == '.') {
            numeric value = 0, scale = 1;
            bool point = false;
            while (isdigit((unsigned char) peek()) || peek() == '.') {
                char d = s[i++];
                if (d == '.') {
                    if (point) throw Unreadable();
                    point = true;
                } else {
                    value = value * 10 + (d - '0');
                    if (point) scale = scale * 10;
                }
            }
            return value / scale;
        }
        if (c >= 'a' && c <= 'z') {
            i++;
            return c == 'p' ? ex(Pi) : ex(letter(c));
        }
        if (c >= 'A' && c <= 'Z') {
            i++;
            return letter(c);
        }
        if (c == '(') {
            i++;
            ex e = sum();
            expect(')');
            return e;
        }
        if (c == '\\') {
            size_t close = s.find('\\', i + 1);
            if (close == string::npos) throw Unreadable();
            string name = s.substr(i + 1, close - i - 1);
            i = close + 1;
            ex arg = sum();
            expect('@');
            return group(name, arg);
        }
        throw Unreadable();
    }
    void expect(char c) {
        if (peek() != c) throw Unreadable();
        i++;
    }
    // "\name\(arg)@": a function, a power of sin, cos or tan ("sin2"), or the n-th root "\n\"
    static ex group(const string &name, const ex &arg) {
        if (name == "abs") return abs(arg);
        if (name == "exp") return exp(arg);
        if (name == "ln") return log(arg);
        if (name == "log") return log10_(arg);
        if (!name.empty() && std::all_of(name.begin(), name.end(), ::isdigit))
            return pow(arg, numeric(1, std::stoi(name)));
        for (const char *f : {"sin", "cos", "tan"}) {
            if (name.compare(0, 3, f) != 0) continue;
            string power = name.substr(3);
            ex value = name[0] == 's' ? sin(arg) : name[0] == 'c' ? cos(arg) : tan(arg);
            if (power.empty()) return value;
            if (!std::all_of(power.begin(), power.end(), ::isdigit)) break;
            return pow(value, std::stoi(power));
        }
        throw Unreadable();
    }
};

static ex parse(const string &text) {
    if (text.empty()) throw Unreadable();
    Reader r(text);
    ex e = r.sum();
    if (r.i != text.size()) throw Unreadable();
    return e;
}

// ---------------------------------------------------------------- writing the app's text

static std::set<char> lettersOf(const ex &e) {
    std::set<char> found;
    for (const_preorder_iterator it = e.preorder_begin(); it != e.preorder_end(); ++it)
        if (is_a<symbol>(*it)) found.insert(nameOf(*it));
    return found;
}

static string integerText(const numeric &n) {
    std::ostringstream out;
    out << n;
    return out.str();
}

static string str(const ex &e);

static string numberText(const numeric &n) {
    if (n.is_integer()) return integerText(n);
    if (n.is_rational()) return "(" + integerText(n.numer()) + ")/(" + integerText(n.denom()) + ")";
    if (n.is_real()) {
        char buf[40];
        snprintf(buf, sizeof buf, "%.10g", n.to_double());
        return buf;
    }
    throw Unreadable();
}

// exponent of each letter in a term, for ordering: letters from 'z' down, lowercase first
static std::map<char, int, std::greater<char>> exponents(const ex &term) {
    std::map<char, int, std::greater<char>> result;
    vector<ex> factors;
    if (is_a<mul>(term)) for (size_t k = 0; k < term.nops(); k++) factors.push_back(term.op(k));
    else factors.push_back(term);
    for (const ex &f : factors) {
        if (is_a<symbol>(f)) result[nameOf(f)] += 1;
        else if (is_a<power>(f) && is_a<symbol>(f.op(0)) && f.op(1).info(info_flags::integer))
            result[nameOf(f.op(0))] += ex_to<numeric>(f.op(1)).to_int();
    }
    return result;
}

static bool termBefore(const ex &a, const ex &b) {
    auto ea = exponents(a), eb = exponents(b);
    if (ea != eb) {
        auto ia = ea.begin(), ib = eb.begin();
        for (; ia != ea.end() && ib != eb.end(); ++ia, ++ib) {
            if (ia->first != ib->first) return ia->first > ib->first;
            if (ia->second != ib->second) return ia->second > ib->second;
        }
        return ib == eb.end();
    }
    if (is_a<numeric>(a) != is_a<numeric>(b)) return is_a<numeric>(a);
    return str(a) < str(b);
}

static vector<ex> sortedTerms(const ex &e) {
    vector<ex> terms;
    if (is_a<add>(e)) for (size_t k = 0; k < e.nops(); k++) terms.push_back(e.op(k));
    else terms.push_back(e);
    std::stable_sort(terms.begin(), terms.end(), termBefore);
    return terms;
}

static string bracketed(const ex &e) {
    bool plain = is_a<symbol>(e) || is_a<function>(e) || e == Pi ||
                 (is_a<numeric>(e) && ex_to<numeric>(e).is_nonneg_integer());
    return plain ? str(e) : "(" + str(e) + ")";
}

static string functionText(const ex &e) {
    string name = ex_to<function>(e).get_name();
    if (name == "log") name = "ln";
    else if (name == "log10_") name = "log";
    return "\\" + name + "\\(" + str(e.op(0)) + ")@";
}

static string powerText(const ex &base, const ex &expo) {
    if (is_a<numeric>(expo) && ex_to<numeric>(expo).is_rational() && !ex_to<numeric>(expo).is_integer()) {
        numeric q = ex_to<numeric>(expo);
        if (q.is_negative()) return "(1)/(" + powerText(base, -q) + ")";
        ex inside = pow(base, q.numer());
        return "\\" + integerText(q.denom()) + "\\(" + str(inside) + ")@";
    }
    if (is_a<numeric>(expo) && ex_to<numeric>(expo).is_negative()) return "(1)/(" + powerText(base, -expo) + ")";
    string e = is_a<numeric>(expo) && ex_to<numeric>(expo).is_integer() ? str(expo) : "(" + str(expo) + ")";
    return bracketed(base) + "^" + e;
}

// letters and their powers first, alphabetically, then the other factors
static bool factorBefore(const ex &a, const ex &b) {
    auto letterOf = [](const ex &f) -> int {
        if (is_a<symbol>(f)) return nameOf(f);
        if (is_a<power>(f) && is_a<symbol>(f.op(0))) return nameOf(f.op(0));
        return 1000;
    };
    int la = letterOf(a), lb = letterOf(b);
    if (la != lb) return la < lb;
    return str(a) < str(b);
}

static string productText(const ex &e) {
    numeric coefficient = 1;
    vector<ex> over, under;
    for (size_t k = 0; k < e.nops(); k++) {
        ex f = e.op(k);
        if (is_a<numeric>(f)) coefficient *= ex_to<numeric>(f);
        else if (is_a<power>(f) && is_a<numeric>(f.op(1)) && ex_to<numeric>(f.op(1)).is_negative())
            under.push_back(pow(f.op(0), -f.op(1)));
        else over.push_back(f);
    }
    std::sort(over.begin(), over.end(), factorBefore);
    if (under.empty() && coefficient.is_integer()) {
        string body;
        for (const ex &f : over) body += is_a<add>(f) ? "(" + str(f) + ")" : str(f);
        if (coefficient == 1) return body;
        if (coefficient == -1) return "-" + body;
        return integerText(coefficient) + body;
    }
    ex top = coefficient.numer(), bottom = coefficient.denom();
    for (const ex &f : over) top = top * f;
    for (const ex &f : under) bottom = bottom * f;
    return "(" + str(top) + ")/(" + str(bottom) + ")";
}

// terms in the order given, each with its sign
static string sumText(const vector<ex> &terms) {
    string text;
    for (const ex &t : terms) {
        if (t.is_zero()) continue;
        string s = str(t);
        text += (text.empty() || s[0] == '-') ? s : "+" + s;
    }
    return text.empty() ? "0" : text;
}

static string str(const ex &e) {
    if (is_a<numeric>(e)) return numberText(ex_to<numeric>(e));
    if (e == Pi) return "p";
    if (is_a<symbol>(e)) return ex_to<symbol>(e).get_name();
    if (is_a<add>(e)) {
        return sumText(sortedTerms(e));
    }
    if (is_a<mul>(e)) return productText(e);
    if (is_a<power>(e)) return powerText(e.op(0), e.op(1));
    if (is_a<function>(e)) return functionText(e);
    throw Unreadable();
}

// ---------------------------------------------------------------- exact values

// sqrt of a non-negative rational, with its square factors taken out
static ex rootOf(const numeric &value) {
    numeric n = value.numer() * value.denom(), outside = 1, rest = 1;
    numeric d = 2;
    while (d * d <= n && d < 1000000) {
        while (mod(n, d * d).is_zero()) {
            n = n / (d * d);
            outside *= d;
        }
        if (mod(n, d).is_zero()) {
            n = n / d;
            rest *= d;
        }
        d += 1;
    }
    rest *= n;
    return outside / value.denom() * sqrt(ex(rest));
}

static double valueOf(const ex &e) {
    ex v = evalf(e);
    if (!is_a<numeric>(v) || !ex_to<numeric>(v).is_real()) throw Unreadable();
    return ex_to<numeric>(v).to_double();
}

// square roots of rationals with their square factors taken out
struct TakeOutSquares : map_function {
    ex operator()(const ex &e) override {
        if (is_a<power>(e) && e.op(1) == numeric(1, 2) && is_a<numeric>(e.op(0)) &&
            ex_to<numeric>(e.op(0)).is_rational() && ex_to<numeric>(e.op(0)).is_positive())
            return rootOf(ex_to<numeric>(e.op(0)));
        return e.map(*this);
    }
};

// simplest form of an exact value: one fraction of expanded polynomials
static ex simplified(const ex &e) {
    TakeOutSquares squares;
    ex v = normal(squares(e));
    return expand(numer(v)) / expand(denom(v));
}

static void sortRoots(vector<ex> &roots) {
    std::sort(roots.begin(), roots.end(), [](const ex &a, const ex &b) { return valueOf(a) < valueOf(b); });
    roots.erase(std::unique(roots.begin(), roots.end(),
                            [](const ex &a, const ex &b) { return std::fabs(valueOf(a) - valueOf(b)) < 1e-12; }),
                roots.end());
}

// real roots of a polynomial in x, exact and in increasing order; false when a factor of
// degree three or more is left
static bool realRoots(const ex &p, const realsymbol &x, vector<ex> &roots) {
    ex f = factor(expand(p));
    vector<ex> factors;
    if (is_a<mul>(f)) for (size_t k = 0; k < f.nops(); k++) factors.push_back(f.op(k));
    else factors.push_back(f);
    for (ex factor : factors) {
        if (is_a<power>(factor)) factor = factor.op(0);
        factor = expand(factor);
        int degree = factor.degree(x);
        if (degree == 1) {
            roots.push_back(normal(-factor.coeff(x, 0) / factor.coeff(x, 1)));
        } else if (degree == 2) {
            ex a = factor.coeff(x, 2), b = factor.coeff(x, 1), c = factor.coeff(x, 0);
            if (!is_a<numeric>(a) || !is_a<numeric>(b) || !is_a<numeric>(c)) return false;
            numeric delta = ex_to<numeric>(b * b - 4 * a * c);
            if (delta.is_negative()) continue;
            ex root = rootOf(delta);
            roots.push_back(expand((-b - root) / (2 * a)));
            roots.push_back(expand((-b + root) / (2 * a)));
        } else if (degree > 2) {
            return false;
        }
    }
    sortRoots(roots);
    return true;
}

static int totalDegree(const ex &e) {
    int most = 0;
    for (const ex &t : sortedTerms(expand(e))) {
        int sum = 0;
        for (auto &power : exponents(t)) sum += power.second;
        most = std::max(most, sum);
    }
    return most;
}

static numeric coefficientOf(const ex &term) {
    if (is_a<numeric>(term)) return ex_to<numeric>(term);
    numeric c = 1;
    if (is_a<mul>(term))
        for (size_t k = 0; k < term.nops(); k++)
            if (is_a<numeric>(term.op(k))) c *= ex_to<numeric>(term.op(k));
    return c;
}

static numeric constantOf(const ex &e) {
    numeric c = 0;
    for (const ex &t : sortedTerms(expand(e)))
        if (is_a<numeric>(t)) c += ex_to<numeric>(t);
    return c;
}

// the factored form of a polynomial over the rationals: content first, letters, then brackets;
// factorCount tells how many factors (with their powers) it was split into
static string factoredText(const ex &p, int &factorCount) {
    ex e = expand(p);
    numeric content = 1;
    if (is_a<add>(e)) {
        content = ex_to<numeric>(e.integer_content());
        if (coefficientOf(sortedTerms(e)[0]).is_negative()) content = -content;
        e = expand(e / content);
    }
    ex f = factor(e);
    vector<ex> factors, kept;
    if (is_a<mul>(f)) for (size_t k = 0; k < f.nops(); k++) factors.push_back(f.op(k));
    else factors.push_back(f);
    for (const ex &one : factors) {
        if (is_a<numeric>(one)) content *= ex_to<numeric>(one);
        else kept.push_back(one);
    }
    std::sort(kept.begin(), kept.end(), [](const ex &a, const ex &b) {
        ex ba = is_a<power>(a) ? a.op(0) : a, bb = is_a<power>(b) ? b.op(0) : b;
        if (is_a<symbol>(ba) != is_a<symbol>(bb)) return is_a<symbol>(ba);
        if (totalDegree(ba) != totalDegree(bb)) return totalDegree(ba) < totalDegree(bb);
        numeric ca = constantOf(ba), cb = constantOf(bb);
        if (ca != cb) return ca < cb;
        return str(ba) < str(bb);
    });
    string text = content == 1 ? "" : content == -1 ? "-" : bracketed(content);
    bool brackets = kept.size() > 1 || content != 1;
    factorCount = 0;
    for (const ex &one : kept) {
        bool raised = is_a<power>(one);
        ex base = raised ? one.op(0) : one;
        text += is_a<add>(base) && (brackets || raised) ? "(" + str(base) + ")" : str(base);
        if (raised) text += "^" + str(one.op(1));
        factorCount += raised ? ex_to<numeric>(one.op(1)).to_int() : 1;
    }
    return text.empty() ? "1" : text;
}


// ---------------------------------------------------------------- solving

static string joined(const vector<string> &parts, const string &glue) {
    string text;
    for (size_t k = 0; k < parts.size(); k++) text += (k ? glue : "") + parts[k];
    return text;
}

struct Relation {
    string left, sign, right;
};

// splits "a<=b" at its comparison sign; the sign is empty when there is none
static Relation splitRelation(const string &text) {
    Relation r;
    size_t k = text.find_first_of("=<>!");
    if (k == string::npos) {
        r.left = text;
        return r;
    }
    size_t length = (text[k] != '=' && k + 1 < text.size() && text[k + 1] == '=') ? 2 : 1;
    if (text[k] == '!' && length == 1) throw Unreadable();
    r.left = text.substr(0, k);
    r.sign = text.substr(k, length);
    r.right = text.substr(k + length);
    if (r.right.find_first_of("=<>!") != string::npos) throw Unreadable();
    return r;
}

static bool holds(double v, const string &sign) {
    const double tiny = 1e-9;
    if (sign == "<") return v < -tiny;
    if (sign == "<=") return v <= tiny;
    if (sign == ">") return v > tiny;
    if (sign == ">=") return v >= -tiny;
    if (sign == "=") return std::fabs(v) <= tiny;
    return std::fabs(v) > tiny;
}

static string turned(const string &sign) {
    if (sign[0] == '<') return ">" + sign.substr(1);
    if (sign[0] == '>') return "<" + sign.substr(1);
    return sign;
}

struct Condition {
    ex f;
    string sign;  // f sign 0
};

// where all the conditions hold on the real line, written as the app reads it
static string solutionText(const vector<Condition> &conditions, const realsymbol &x) {
    string name = x.get_name();
    vector<ex> points;
    for (const Condition &c : conditions) {
        ex v = normal(c.f);
        if (!realRoots(numer(v), x, points) || !realRoots(denom(v), x, points)) throw Unreadable();
    }
    sortRoots(points);
    size_t n = points.size(), last = 2 * n;
    vector<bool> inside(last + 1);
    for (size_t k = 0; k <= last; k++) {
        ex at;
        if (k % 2) at = points[k / 2];
        else if (n == 0) at = 0;
        else if (k == 0) at = valueOf(points[0]) - 1;
        else if (k == last) at = valueOf(points[n - 1]) + 1;
        else at = (valueOf(points[k / 2 - 1]) + valueOf(points[k / 2])) / 2;
        bool all = true;
        for (const Condition &c : conditions) {
            try {
                all = all && holds(valueOf(c.f.subs(x == at)), c.sign);
            } catch (...) {
                all = false;
            }
        }
        inside[k] = all;
    }
    vector<string> parts;
    for (size_t s = 0; s <= last; s++) {
        if (!inside[s]) continue;
        size_t t = s;
        while (t < last && inside[t + 1]) t++;
        if (s == t && s % 2) {
            parts.push_back(name + "=" + str(points[s / 2]));
        } else {
            bool below = s > 0, above = t < last;
            string low = below ? str(points[s % 2 ? s / 2 : s / 2 - 1]) : "", high = above ? str(points[t / 2]) : "";
            string lowSign = s % 2 ? "<=" : "<", highSign = t % 2 ? "<=" : "<";
            if (!below && !above) parts.push_back("SIN" + name);
            else if (!below) parts.push_back(name + highSign + high);
            else if (!above) parts.push_back(name + turned(lowSign) + low);
            else parts.push_back(low + lowSign + name + highSign + high);
        }
        s = t;
    }
    return parts.empty() ? "SIM" + name : joined(parts, "V");
}

static string equationSteps(const string &in, const ex &difference, const realsymbol &x) {
    string name = x.get_name();
    ex f = normal(difference), top = expand(numer(f)), bottom = denom(f);
    if (!top.is_polynomial(x) || !bottom.is_polynomial(x)) return "";
    vector<string> steps{in};
    int degree = top.degree(x);
    vector<ex> roots;
    if (degree == 0) {
        steps.push_back((top.is_zero() ? "SIN" : "SIM") + name);
        return joined(steps, "!");
    }
    if (degree == 1) {
        ex a = top.coeff(x, 1), b = top.coeff(x, 0);
        steps.push_back(str(a * x) + "=" + str(-b));
        roots.push_back(normal(-b / a));
    } else if (degree == 2) {
        ex a = top.coeff(x, 2), b = top.coeff(x, 1), c = top.coeff(x, 0);
        steps.push_back(str(top) + "=0");
        steps.push_back("D=b^2-4ac");
        steps.push_back("D=" + bracketed(b) + "^2-4(" + str(a) + ")(" + str(c) + ")");
        steps.push_back("D=" + str(expand(b * b - 4 * a * c)));
        if (!realRoots(top, x, roots)) return "";
    } else {
        if (!realRoots(top, x, roots)) return "";
        int count;
        steps.push_back(factoredText(top, count) + "=0");
        steps.push_back("Z");
    }
    vector<ex> kept;
    for (const ex &r : roots) {
        try {
            if (!normal(bottom.subs(x == r)).is_zero()) kept.push_back(r);
        } catch (...) {
        }
    }
    vector<string> answers;
    if (degree == 2 && kept.size() == 2) {
        answers = {name + "1=" + str(kept[0]), name + "2=" + str(kept[1])};
    } else if (degree == 2 && kept.size() == 1 && roots.size() == 1) {
        answers = {name + "1=" + name + "2=" + str(kept[0])};
    } else {
        for (const ex &r : kept) answers.push_back(name + "=" + str(r));
    }
    steps.push_back(answers.empty() ? "SIM" + name : joined(answers, "V"));
    return joined(steps, "!");
}

static string inequalitySteps(const string &in, const ex &difference, const string &sign, const realsymbol &x) {
    string name = x.get_name();
    ex f = normal(difference), top = expand(numer(f)), bottom = denom(f);
    if (!top.is_polynomial(x) || !bottom.is_polynomial(x)) return "";
    vector<string> steps{in};
    int degree = top.degree(x);
    if (is_a<numeric>(bottom) && degree == 0) {
        steps.push_back((holds(valueOf(f), sign) ? "SIN" : "SIM") + name);
    } else if (is_a<numeric>(bottom) && degree == 1) {
        ex a = top.coeff(x, 1) / bottom, b = top.coeff(x, 0) / bottom;
        steps.push_back(str(a * x) + sign + str(-b));
        steps.push_back(name + (valueOf(a) < 0 ? turned(sign) : sign) + str(normal(-b / a)));
    } else {
        steps.push_back("X");
        steps.push_back(solutionText({{f, sign}}, x));
    }
    return joined(steps, "!");
}

static string systemSteps(const string &in) {
    vector<Relation> relations;
    std::set<char> letters;
    vector<ex> sides;
    size_t start = 0;
    for (size_t k = 0; k <= in.size(); k++) {
        if (k < in.size() && in[k] != 'K') continue;
        Relation r = splitRelation(in.substr(start, k - start));
        if (r.sign.empty()) return "";
        ex difference = parse(r.left) - parse(r.right);
        for (char c : lettersOf(parse(r.left) + parse(r.right))) letters.insert(c);
        relations.push_back(r);
        sides.push_back(difference);
        start = k + 1;
    }
    bool equations = true, inequalities = true;
    for (const Relation &r : relations) {
        equations = equations && r.sign == "=";
        inequalities = inequalities && r.sign != "=" && r.sign != "!=";
    }
    if (inequalities && letters.size() == 1) {
        vector<Condition> conditions;
        for (size_t k = 0; k < sides.size(); k++) conditions.push_back({sides[k], relations[k].sign});
        return in + "!Y!" + solutionText(conditions, letter(*letters.begin()));
    }
    if (!equations || relations.size() != 2 || letters.size() != 2) return "";
    realsymbol x = letter(*letters.begin()), y = letter(*letters.rbegin());
    ex a[2], b[2], c[2];
    for (int k = 0; k < 2; k++) {
        ex f = expand(sides[k]);
        if (!f.is_polynomial(lst{x, y})) return "";
        a[k] = f.coeff(x, 1);
        b[k] = f.coeff(y, 1);
        c[k] = -f.coeff(x, 0).coeff(y, 0);
        if (!is_a<numeric>(a[k]) || !is_a<numeric>(b[k]) || !is_a<numeric>(c[k])) return "";
        if (!expand(f - a[k] * x - b[k] * y + c[k]).is_zero()) return "";
    }
    string xn = x.get_name(), yn = y.get_name();
    auto determinant = [](const ex &p, const ex &q, const ex &r, const ex &s) {
        return str(p) + "," + str(q) + ";" + str(r) + "," + str(s) + "=" + str(p * s - q * r);
    };
    ex d = a[0] * b[1] - a[1] * b[0], dx = c[0] * b[1] - c[1] * b[0], dy = a[0] * c[1] - a[1] * c[0];
    vector<string> steps{in, sumText({a[0] * x, b[0] * y}) + "=" + str(c[0]) + "K" + sumText({a[1] * x, b[1] * y}) + "=" + str(c[1]),
                         "D=" + determinant(a[0], b[0], a[1], b[1]),
                         "D" + xn + "=" + determinant(c[0], b[0], c[1], b[1]),
                         "D" + yn + "=" + determinant(a[0], c[0], a[1], c[1])};
    if (!d.is_zero()) steps.push_back(xn + "=" + str(dx / d) + "K" + yn + "=" + str(dy / d));
    else if (!dx.is_zero() || !dy.is_zero()) steps.push_back("SIM" + xn);
    return joined(steps, "!");
}

static string solve(const string &in) {
    if (in.find('K') != string::npos) return systemSteps(in);
    Relation r = splitRelation(in);
    if (r.sign.empty()) {
        ex e = parse(in);
        ex v = simplified(e);
        std::set<char> letters = lettersOf(e);
        if (letters.empty()) valueOf(v);
        for (char c : letters)
            if (!numer(v).is_polynomial(letter(c)) || !denom(v).is_polynomial(letter(c))) return "";
        return in + "!" + str(v);
    }
    ex left = parse(r.left), right = parse(r.right);
    std::set<char> letters = lettersOf(left + right);
    for (char c : lettersOf(left)) letters.insert(c);
    if (letters.size() == 1 && r.sign == "=") return equationSteps(in, left - right, letter(*letters.begin()));
    if (letters.size() == 1 && r.sign != "!=") return inequalitySteps(in, left - right, r.sign, letter(*letters.begin()));
    if (r.sign != "=" || letters.size() < 2 || letters.size() > 3) return "";
    vector<string> steps{in};
    if (!right.is_zero()) steps.push_back(r.left + "-(" + r.right + ")=0");
    steps.push_back(str(expand(numer(normal(left - right)))) + "=0");
    return joined(steps, "!");
}

static string factorSteps(const string &in) {
    ex value = parse(in.substr(in.rfind('_') + 1));
    std::set<char> letters = lettersOf(value);
    if (letters.empty() || !value.info(info_flags::rational_polynomial)) throw Unreadable();
    int count;
    string text = factoredText(value, count);
    return totalDegree(value) >= 3 && count >= 2 ? "Z!" + text : text;
}

// ---------------------------------------------------------------- the AUX requests

static string termsText(const ex &e) {
    string text;
    for (const ex &t : sortedTerms(expand(e))) {
        string s = str(t);
        text += text.empty() ? s : (s[0] == '-' ? " " : " +") + s;
    }
    return text;
}

static string decimal(double v) {
    if (std::isnan(v)) return "nan";
    if (std::isinf(v)) return v > 0 ? "inf" : "-Infinity";
    char buf[40];
    snprintf(buf, sizeof buf, "%.15g", v);
    return buf;
}

// the real solutions of space-separated equations, each as "x=a y=b", joined by '!'
static string solutionsText(const string &text) {
    vector<ex> equations;
    std::set<char> letters, given;
    std::istringstream in(text);
    string part;
    while (in >> part) {
        Relation r = splitRelation(part);
        ex f = expand(numer(normal(parse(r.left) - (r.sign.empty() ? ex(0) : parse(r.right)))));
        std::set<char> own = lettersOf(f);
        if (own.size() == 1) given.insert(*own.begin());
        letters.insert(own.begin(), own.end());
        equations.push_back(f);
    }
    char unknown = letters.empty() ? 'x' : *letters.begin();
    for (char c : letters)
        if (!given.count(c)) {
            unknown = c;
            break;
        }
    std::map<char, ex> known;
    for (bool changed = true; changed;) {
        changed = false;
        for (size_t k = 0; k < equations.size() && !changed; k++) {
            ex f = equations[k];
            for (auto &v : known) f = expand(f.subs(letter(v.first) == v.second));
            std::set<char> left = lettersOf(f);
            if (left.empty()) {
                if (!f.is_zero()) return "SIM" + string(1, unknown);
                equations.erase(equations.begin() + k);
                changed = true;
            } else if (left.size() == 1 && f.degree(letter(*left.begin())) == 1) {
                realsymbol x = letter(*left.begin());
                known[*left.begin()] = normal(-f.coeff(x, 0) / f.coeff(x, 1));
                equations.erase(equations.begin() + k);
                changed = true;
            }
        }
    }
    vector<std::map<char, ex>> solutions;
    if (equations.empty()) {
        for (char c : letters)
            if (!known.count(c)) return "SIN" + string(1, c);
        solutions.push_back(known);
    } else {
        ex f = equations[0];
        for (auto &v : known) f = expand(f.subs(letter(v.first) == v.second));
        std::set<char> left = lettersOf(f);
        vector<ex> roots;
        if (equations.size() != 1 || left.size() != 1 || !realRoots(f, letter(*left.begin()), roots)) return "SIM" + string(1, unknown);
        for (const ex &root : roots) {
            std::map<char, ex> one = known;
            one[*left.begin()] = root;
            solutions.push_back(one);
        }
        if (solutions.empty()) return "SIM" + string(1, *left.begin());
    }
    vector<string> lines;
    for (auto &solution : solutions) {
        vector<string> pairs;
        for (char c : letters) pairs.push_back(string(1, c) + "=" + str(solution[c]));
        lines.push_back(joined(pairs, " "));
    }
    return joined(lines, "!");
}

static string pointsText(const string &text) {
    if (text.find('=') == string::npos) return text;
    vector<string> points;
    std::istringstream lines(text);
    string line;
    while (std::getline(lines, line, '!')) {
        vector<string> values;
        std::istringstream pairs(line);
        string pair;
        while (pairs >> pair) values.push_back(pair.substr(pair.find('=') + 1));
        points.push_back("( " + joined(values, "; ") + " )");
    }
    return joined(points, ", ");
}

static string conicText(const ex &e) {
    ex f = expand(e);
    realsymbol x = letter('x'), y = letter('y');
    auto at = [&](int i, int j) { return valueOf(f.coeff(x, i).coeff(y, j)); };
    double A = at(2, 0), B = at(1, 1), C = at(0, 2), D = at(1, 0), E = at(0, 1), F = at(0, 0);
    double det = A * (C * F - E * E / 4) - B / 2 * (B / 2 * F - E / 2 * D / 2) + D / 2 * (B / 2 * E / 2 - C * D / 2);
    return decimal(A + C) + "!" + decimal(A * C - B * B / 4) + "!" + decimal(det);
}

static string aux(const string &in) {
    size_t mark = in.find('_');
    int n = std::stoi(in.substr(3, mark - 3));
    string rest = in.substr(mark + 1);
    size_t second = rest.find('_');
    // an empty operand, as in the sums that ExpressionUtils starts from "", reads as 0
    auto operand = [](const string &text) { return text.empty() ? ex(0) : parse(text); };
    auto first = [&]() { return operand(rest.substr(0, second)); };
    auto other = [&]() { return operand(rest.substr(second + 1)); };
    switch (n) {
        case 3:
        case 32:
            return termsText(parse(rest));
        case 4: {
            ex v = normal(parse(rest.substr(1)));
            return std::to_string(expand(numer(v)).degree(letter(rest[0])));
        }
        case 5: return str(simplified(first() + other()));
        case 24: return str(simplified(first() - other()));
        case 12:
        case 23: return str(simplified(first() * other()));
        case 13: {
            ex d = other();
            if (simplified(d).is_zero()) throw Unreadable();
            return str(simplified(first() / d));
        }
        case 16: return str(simplified(pow(first(), other())));
        case 6: {
            ex m = other(), e = expand(first());
            ex c = is_a<power>(m) ? e.coeff(m.op(0), ex_to<numeric>(m.op(1)).to_int()) : e.coeff(m, 1);
            return str(simplified(c));
        }
        case 7: {
            ex v = evalf(parse(rest));
            if (!is_a<numeric>(v) || !ex_to<numeric>(v).is_real()) return "nan";
            return decimal(ex_to<numeric>(v).to_double());
        }
        case 11: return solutionsText(rest);
        case 28: return pointsText(rest);
        case 18: return simplified(parse(rest)).is_zero() ? "0" : "1";
        case 19: {
            ex v = parse(rest);
            return is_a<symbol>(v) || (is_a<numeric>(v) && ex_to<numeric>(v).is_integer()) ? "0" : "1";
        }
        case 22: return conicText(parse(rest));
    }
    throw Unreadable();
}

static string neutral(const string &in) {
    if (in.compare(0, 3, "AUX") == 0) {
        if (in.compare(0, 5, "AUX7_") == 0) return "nan";
        if (in.compare(0, 6, "AUX22_") == 0) return "0!0!0";
        if (in.compare(0, 6, "AUX28_") == 0) return in.substr(6);
        return "0";
    }
    if (!in.empty() && in[0] == 'S' && in.find('_') != string::npos) return in.substr(in.rfind('_') + 1);
    return "";
}

static string answer(const string &in) {
    if (in.compare(0, 3, "AUX") == 0) return aux(in);
    if (!in.empty() && in[0] == 'S' && in.find('_') != string::npos) return factorSteps(in);
    return solve(in);
}

extern "C" JNIEXPORT jstring JNICALL
Java_eu_dorderex_DordeRexLite_MainActivity_calculate(JNIEnv *env, jclass, jstring request) {
    const char *chars = env->GetStringUTFChars(request, nullptr);
    string in(chars);
    env->ReleaseStringUTFChars(request, chars);
    string out;
    try {
        out = answer(in);
    } catch (...) {
        out = neutral(in);
    }
    return env->NewStringUTF(out.c_str());
}
