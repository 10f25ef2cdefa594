typedef struct {
    int x, y;
} point;

int count;

static int clamp(int v, int lo, int hi) {
    if (v < lo) return lo;
    if (v > hi) return hi;
    return v;
}

int sum(int n) {
    int total = 0, i;
    for (i = 0; i < n; ++i) {
        point p;
        total += clamp(i, 0, 10);
    }
    count++;
    return total;
}
