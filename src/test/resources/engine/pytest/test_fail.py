def test_sum():
    assert sum([1, 1]) == 3
